/*
 * Queues intents to itself through JobIntentService under job id 1000 and keeps the caller's
 * context in a static field; onHandleWork takes no action on the intent it receives.
 */
package in.cardgame.solitaire;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class AlarmIntentService extends JobIntentService {

    private final static int JOB_ID = 1000;
    static Context context;

    public static void enqueueWork(Context context, Intent intent) {
        AlarmIntentService.context = context;
        enqueueWork(context, AlarmIntentService.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {

    }


}
