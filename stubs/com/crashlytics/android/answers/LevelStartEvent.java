// Stand-in for Fabric Answers' LevelStartEvent (see Answers).
package com.crashlytics.android.answers;

public class LevelStartEvent extends AnswersEvent<LevelStartEvent> {
    public LevelStartEvent() {
        super("LevelStart");
    }
}
