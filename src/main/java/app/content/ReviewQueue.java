/*
 * Queues star ratings with optional feedback, persists them as a JSON array in a keyed string
 * preference, and posts them to a configured URL in the background. A single instance holds the
 * pending list, and adding an entry saves the list and tries a send. Only one send task runs at a
 * time: it takes a snapshot of the list, posts it, and on success removes the sent entries, saves,
 * and sends again if more entries arrived. A failed send or a missing network schedules a retry
 * after five minutes, and any connectivity change also triggers a send.
 */
package app.content;

import app.util.HttpUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Handler;

import app.util.AppUtils;
import app.featureconfig.AppLog;

import de.teldatix.android.eyeguidecf.EyeGuideCFApp;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReviewQueue {
    private static ReviewQueue instance;

    /**
     * Unsent entries in the order they were added; restored from the preference at construction
     * and written back after every change.
     */
    List pending = new ArrayList();
    /**
     * Non-null while a send is in flight; sendPending checks it so that sends never overlap.
     */
    SendReviewsTask sendTask;
    ConnectivityReceiver connectivityReceiver;
    /**
     * Created in the constructor, so retries run on the looper of the thread that first calls
     * getInstance.
     */
    Handler handler;

    private final class ConnectivityReceiver extends BroadcastReceiver {

        public ConnectivityReceiver() {
        }

        @Override  // BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            // Every connectivity broadcast, including loss of network, only attempts a send;
            // sendPending decides whether to post now or reschedule.
            sendPending();
        }

    }

    /**
     * An exception at any step is logged and the instance is still returned without the later
     * steps; for example, a bad stored entry stops the load, and the entries read before it are
     * kept.
     */
    private ReviewQueue() {
        try {
            connectivityReceiver = new ConnectivityReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            EyeGuideCFApp.getInstance().getApplicationContext().registerReceiver(connectivityReceiver, filter);
            handler = new Handler();
            loadQueue();
        } catch (Exception ex) {
            AppLog.logUnknownThrowable(ex);
        }
    }

    /**
     * Creates the instance on the first call; construction registers the receiver and loads the
     * stored entries.
     */
    public static ReviewQueue getInstance() {
        if (instance == null) {
            instance = new ReviewQueue();
        }
        return instance;
    }

    /**
     * One rating: an event id, one star value per question in question order, optional feedback
     * and a UTC timestamp string.
     */
    private class ReviewEntry {
        public ReviewEntry(String eventId, long[] stars, String feedback, String time) {
            this.eventId = eventId;
            this.stars = stars;
            this.feedback = feedback;
            this.time = time;
        }

        public ReviewEntry(String eventId, long[] stars, String feedback) {
            // The timestamp is taken when the entry is created, not when it is sent.
            this(eventId, stars, feedback, AppUtils.formatUtcNow());
        }

        /**
         * Reads the form that toJson writes; the number of stars equals the number of keys in
         * Questions, which are read back as Q1_Stars, Q2_Stars and so on.
         */
        public ReviewEntry(JSONObject obj) throws JSONException {
            JSONObject questions = obj.getJSONObject("Questions");
            stars = new long[questions.length()];
            for (int i=0; i < questions.length(); i++)
                stars[i] = questions.getLong(questionKey(i));
            // feedback is optional and not saved when null
            feedback = obj.has("Feedback") ? obj.getString("Feedback") : null;
            eventId = obj.getString("EventId");
            time = obj.getString("Time");
        }

        private String questionKey(int index) {
            // Question keys are one-based: index 0 gives "Q1_Stars" and index 2 gives "Q3_Stars".
            return "Q" + (index + 1) + "_Stars";
        }

        /**
         * For example, stars {4, 5} with no feedback give Questions {"Q1_Stars":4,"Q2_Stars":5}
         * plus EventId and Time, with no Feedback key.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            JSONObject questions = new JSONObject();
            for (int i = 0; i < stars.length; i++) {
                questions.put(questionKey(i), stars[i]);
            }
            result.put("Questions", questions);
            if (feedback != null)
                result.put("Feedback", feedback);
            result.put("EventId", eventId);
            result.put("Time", time);
            return result;
        }

        private String eventId;
        private long[] stars;
        private String feedback;
        private String time;
    }

    /**
     * Appends the stored entries to pending; a missing preference leaves the queue empty.
     */
    private void loadQueue() throws JSONException {
        String content = EyeGuideCFApp.getInstance().getKeyedStringPref("review_queue_data");
        if (content != null) {
            JSONArray array = new JSONArray(content);
            for (int i=0; i < array.length(); i++) {
                JSONObject obj = array .getJSONObject(i);
                pending.add(new ReviewEntry(obj));
            }
        }
    }

    /**
     * If any entry fails to serialize, nothing is written and the previously stored queue stays as
     * it was.
     */
    private void saveQueue() {
        JSONArray array = new JSONArray();
        try {
            for (ReviewEntry r : (List<ReviewEntry>) pending) {
                array.put(r.toJson());
            }
        } catch (JSONException ex) {
            AppLog.logUnknownThrowable(ex);
            return;
        }
        EyeGuideCFApp.getInstance().setStringPrefKeyed("review_queue_data", array.toString());
    }

    /**
     * Each call posts a new five-minute callback, so several may be pending; sendPending ignores
     * the extra ones while a task is running.
     */
    private void scheduleRetry() {
        final ReviewQueue instance = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                instance.sendPending();
            }
        }, TimeUnit.MINUTES.toMillis(5));
    }

    /**
     * Without a configured URL the entry is discarded, not queued. Otherwise it is saved before
     * the send attempt, so it survives a restart.
     */
    public void addReview(String eventId, long[] stars, String feedback) {
        String reviewUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url");
        if (reviewUrl != null) {
            ReviewEntry newReview = new ReviewEntry(eventId, stars, feedback);
            pending.add(newReview);
            saveQueue();
            sendPending();
        }
    }

    /**
     * Does nothing when no URL is configured, while a send is running, or when the queue is empty;
     * without a network it only schedules a retry.
     */
    public void sendPending() {
        String reviewUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url");
        if (reviewUrl != null) {
            if (sendTask == null && !pending.isEmpty()) {
                if (EyeGuideCFApp.getInstance().isNetworkAvailable()) {
                    sendTask = new SendReviewsTask();
                    sendTask.execute();
                } else
                    scheduleRetry();
            }
        }
    }

    public class SendReviewsTask extends AsyncTask {
        /**
         * Snapshot taken in onPreExecute; only these entries are removed after a successful post.
         */
        List pendingReviews = new ArrayList();

        @Override
        protected Object doInBackground(Object... params) {
            JSONArray array = new JSONArray();
            try {
                for (ReviewEntry r : (List<ReviewEntry>) pendingReviews) {
                    array.put(r.toJson());
                }
            } catch (JSONException ex) {
                AppLog.logUnknownThrowable(ex);
                return ex;
            }
            String reviewUrl = EyeGuideCFApp.getInstance().getUrlConfig().getString("review_url");
            // The credentials placeholder is removed from the URL before posting.
            reviewUrl = reviewUrl.replace("$(NFM_CREDENTIALS)", "");
            StringBuffer result = new StringBuffer();
            AppLog.logInfo("sending reviews");
            try {
                HttpUtils.postBytes(reviewUrl, array.toString().getBytes(), "application/json", result);
            } catch (Exception ex) {
                AppLog.logThrowable(SendReviewsTask.class, ex);
                return ex;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            sendTask = null;
            if (result != null)
                scheduleRetry();
            else {
                pending.removeAll(pendingReviews);
                saveQueue();
                if (!pending.isEmpty())
                    sendPending();
            }
        }

        @Override
        protected void onPreExecute() {
            // Copies pending on the calling thread before the background work starts, so entries
            // added during the post stay queued for the next round.
            pendingReviews.addAll(pending);
        }
    }
}
