// Stand-in for Fabric Answers' StartCheckoutEvent (see Answers).
package com.crashlytics.android.answers;

public class StartCheckoutEvent extends AnswersEvent<StartCheckoutEvent> {
    public StartCheckoutEvent() {
        super("StartCheckout");
    }
}
