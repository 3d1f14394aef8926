/*
 * Returns at once unless the tournament flag is set. Otherwise it gathers today's count, the
 * upload URL and two headers on the receiving thread, then sends the request on a new thread.
 * goAsync keeps the broadcast pending until that thread calls finish, which it does on success, on
 * a bad status and on an exception alike.
 */
package app.prefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import app.featureconfig.AppLog;
import app.util.HttpUtils;

/**
 * The tournament's alarm (about every minute, EyeGuideCFApp.startStepCountingTournament): uploads today's steps to the
 * tracker, as StepCountingFragment does, with the device hash and the checksum of the count.
 */
public class StepCountReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!StepCounting.isTournamentRunning()) {
            return;
        }
        // One instant feeds both the URL's Date parameter and the Checksum header, so the two
        // describe the same moment.
        Date now = new Date();
        int steps = StepCounting.getTodaysStepCount();
        String url = StepCounting.buildUpdateUrl(now, steps, false, StepCounting.isStepCountWarningShown(), StepCounting.isOutOfCompetition());
        Map<String, String> headers = new HashMap<>();
        headers.put("Authentication", StepCounting.getDeviceHash());
        headers.put("Checksum", StepCounting.getStepCountToken(now, steps));
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                int status = HttpUtils.fetchToBufferWithHeaders(url, new StringBuffer(), false, headers).getStatusCode();
                // Any status other than 200 is only logged; nothing is retried or stored.
                if (status != 200) {
                    AppLog.logError("unexpected http response code from stepcounting server: " + status);
                }
            } catch (Exception e) {
                AppLog.logThrowable(StepCountReceiver.class, e);
            } finally {
                result.finish();
            }
        }).start();
    }
}
