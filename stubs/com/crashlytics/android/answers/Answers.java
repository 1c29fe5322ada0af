// Stand-in for Fabric Answers (an analytics service, not served here): it keeps each event it is
// given, and logs it.
package com.crashlytics.android.answers;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Answers {
    private static final Answers instance = new Answers();
    public final List<AnswersEvent<?>> events = new CopyOnWriteArrayList<>();

    public static Answers getInstance() {
        return instance;
    }

    /**
     * Only logs the event and keeps it in the list, unlike Fabric Answers, which sends events to
     * its service.
     */
    private void log(AnswersEvent<?> event) {
        Log.i("Answers", event.toString());
        events.add(event);
    }

    public void logContentView(ContentViewEvent event) { log(event); }
    public void logPurchase(PurchaseEvent event) { log(event); }
    public void logAddToCart(AddToCartEvent event) { log(event); }
    public void logStartCheckout(StartCheckoutEvent event) { log(event); }
    public void logCustom(CustomEvent event) { log(event); }
    public void logShare(ShareEvent event) { log(event); }
    public void logRating(RatingEvent event) { log(event); }
    public void logSignUp(SignUpEvent event) { log(event); }
    public void logLogin(LoginEvent event) { log(event); }
    public void logInvite(InviteEvent event) { log(event); }
    public void logLevelStart(LevelStartEvent event) { log(event); }
    public void logLevelEnd(LevelEndEvent event) { log(event); }
}
