package in.cardgame.solitaire;

import android.os.AsyncTask;
import android.util.Log;

import in.mellavo.Util;

import java.net.InetAddress;

/**
 * Only one check runs at a time. A task started while another runs returns false without probing
 * and leaves Util.isPingWorking unchanged.
 */
public class CheckHostAvailability extends AsyncTask<String, Void, Boolean> {

    private boolean continueWithCheck = true;
    /**
     * This is static and shared by all tasks. It is touched only in onPreExecute and
     * onPostExecute, which AsyncTask runs on the main thread.
     */
    private static boolean checkInProgress = false;

    @Override
    protected void onPreExecute() {
        if (checkInProgress){
            continueWithCheck = false;
        }

        checkInProgress = true;
    }

    // checks whether the given host is reachable and stores the result in Util.isPingWorking
    @Override
    protected Boolean doInBackground(String... params) {

        if(!continueWithCheck){
            return false;
        }

        String url = params[0];

        try {
            InetAddress addr = InetAddress.getByName(url);
            // Waits up to 4000 ms for a reply.
            Util.isPingWorking = addr.isReachable(4000);

        } catch (Exception e) {
            Util.isPingWorking = false;
            Log.i("Solitaire", "Exception in online status");
        }

        return Util.isPingWorking;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        // a skipped task must not clear the flag of the check still running
        if (continueWithCheck) {
            checkInProgress = false;
        }
    }
}
