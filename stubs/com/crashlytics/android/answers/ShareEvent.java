// Stand-in for Fabric Answers' ShareEvent (see Answers).
package com.crashlytics.android.answers;

public class ShareEvent extends AnswersEvent<ShareEvent> {
    public ShareEvent() {
        super("Share");
    }
}
