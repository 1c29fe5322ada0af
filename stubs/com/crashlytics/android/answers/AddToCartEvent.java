// Stand-in for Fabric Answers' AddToCartEvent (see Answers).
package com.crashlytics.android.answers;

public class AddToCartEvent extends AnswersEvent<AddToCartEvent> {
    public AddToCartEvent() {
        super("AddToCart");
    }
}
