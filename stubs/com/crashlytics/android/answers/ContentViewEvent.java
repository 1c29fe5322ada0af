// Stand-in for Fabric Answers' ContentViewEvent (see Answers).
package com.crashlytics.android.answers;

public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
    public ContentViewEvent() {
        super("ContentView");
    }
}
