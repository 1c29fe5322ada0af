/*
 * Posts form-encoded requests to a single server URL and routes each reply, parsed as JSON, to
 * Track or Event by category. sendHttpRequest does the network work on an AsyncTask background
 * thread and calls the handler on the main thread. The handler gets null with success false
 * whenever sending, the status check or parsing fails.
 */
package in.mellavo.common;

import android.os.AsyncTask;
import android.util.Log;

import in.cardgame.solitaire.Event;
import in.mellavo.Track;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Posts requests to one of the game's servers and hands each reply to its category's handler.
 */
public class Controller {
    /** A system property that points every request at another server, such as one on this machine. */
    public static final String SERVER_PROPERTY = "mellavo.server";
    private final String url;

    public Controller(String url) {
        // A set system property wins over the constructor's URL. It is read once here, so later
        // changes to the property do not affect an existing controller.
        this.url = System.getProperty(SERVER_PROPERTY, url);
    }

    /**
     * Posts props form-encoded off the main thread; the parsed reply, or null with success false
     * when the request or its parsing fails, goes to the category's respHandler on the main thread.
     */
    public void sendHttpRequest(final String category, final String action, final HashMap<String, String> props) {
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                try {
                    StringBuilder body = new StringBuilder();
                    for (Map.Entry<String, String> entry : props.entrySet()) {
                        // The & goes only before the second and later pairs: a=1 and b=x y give
                        // a=1&b=x+y. Pair order follows HashMap iteration, and a null value makes
                        // encode throw, which ends in a failed reply.
                        body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    }
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    // Connecting and reading each get their own 10-second limit.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    // Any status other than 200, including other 2xx codes, counts as a failure.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new Exception("HTTP " + connection.getResponseCode());
                    }
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            reply.write(buffer, 0, n);
                        }
                    }
                    // The body must be a JSON object; an array or an empty body throws and ends in
                    // the catch.
                    return new JSONObject(reply.toString("UTF-8"));
                } catch (Exception e) {
                    Log.i("Solitaire", "Request " + category + "/" + action + " failed: " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject reply) {
                // Categories other than track and events get no handler, and their replies are
                // dropped.
                if (category.equals("track")) {
                    Track.respHandler(action, reply, reply != null);
                } else if (category.equals("events")) {
                    Event.respHandler(action, reply, reply != null);
                }
            }
        }.execute();
    }
}
