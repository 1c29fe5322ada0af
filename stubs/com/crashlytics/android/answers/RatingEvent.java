// Stand-in for Fabric Answers' RatingEvent (see Answers).
package com.crashlytics.android.answers;

public class RatingEvent extends AnswersEvent<RatingEvent> {
    public RatingEvent() {
        super("Rating");
    }
}
