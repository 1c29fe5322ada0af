// Stand-in for Fabric Answers' LevelEndEvent (see Answers).
package com.crashlytics.android.answers;

public class LevelEndEvent extends AnswersEvent<LevelEndEvent> {
    public LevelEndEvent() {
        super("LevelEnd");
    }
}
