// Stand-in for Fabric Answers' PurchaseEvent (see Answers).
package com.crashlytics.android.answers;

public class PurchaseEvent extends AnswersEvent<PurchaseEvent> {
    public PurchaseEvent() {
        super("Purchase");
    }
}
