// Stand-in for Fabric Answers' InviteEvent (see Answers).
package com.crashlytics.android.answers;

public class InviteEvent extends AnswersEvent<InviteEvent> {
    public InviteEvent() {
        super("Invite");
    }
}
