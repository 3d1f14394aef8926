package de.teldatix.android.eyeguidecf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.provider.Settings;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import app.prefs.StepCountReceiver;
import app.prefs.StepCountService;
import app.prefs.StepCounting;
import app.web.StepCountingFragment;
import app.web.WebPageFragment;
import de.teldatix.android.eyeguidecf.activities.EgcfFragmentActivity;

/**
 * The step-count tournament (stepcounter.html, StepCountingFragment, StepCounting): the visitor joins under a
 * name, the app counts in the background (StepCountService, the alarm of StepCountReceiver), uploads the steps to
 * stepcounting_url (the server stand-in) and shows own, today's and all steps with the top list; stop ends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebPages.Scripts.class)
public class WebStepCounterTest {

    @Test
    public void theVisitorJoinsTheTournamentAndSeesTheCountsOfTheServer() throws Exception {
        ActivityController<EgcfFragmentActivity> main = WebPages.start(false);
        Context app = RuntimeEnvironment.getApplication();
        // the device counts steps, Bluetooth is on, the beacon service enabled, the permissions granted
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACTIVITY_RECOGNITION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        EyeGuideCFApp.getInstance().setBooleanPref("bleServiceEnabled", true);
        // Without a step counter sensor the app would have nothing to count; the test adds one and
        // sends its values.
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);
        shadowOf(sensors).addSensor(stepCounter);
        // the competition runs now (the shipped one runs on the fair days)
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // The competition runs from one day before now to one day after (86400000 ms = 24 h), so
        // it is running whatever the time of the test.
        EyeGuideCFApp.getInstance().getWebToursConfigPlist().load("<plist version=\"1.0\"><dict>"
                + "<key>stepCountingCompetitionBegin</key><array><date>" + iso.format(new Date(now - 86400000L)) + "</date></array>"
                + "<key>stepCountingCompetitionEnd</key><array><date>" + iso.format(new Date(now + 86400000L)) + "</date></array>"
                + "</dict></plist>", false);

        TestSupport.open(main, "eyeguidecf://web/quicklinks.html?isIndex=1&title=Quick%20links");
        WebView quicklinks = WebPages.webView(WebPages.fragment(main, WebPageFragment.class));
        WebPages.tap(quicklinks, "eyeguidecf://web/stepcounter.html?isIndex=1&title=Step%20counter");
        WebView page = WebPages.webView(WebPages.fragment(main, StepCountingFragment.class));
        WebPages.finish(page);
        // Before joining, the page is told that no counting is running.
        assertTrue(WebPages.scripts(page), WebPages.scripts(page).contains("setSCState(false)"));

        // join as "Ann": the page gives the name and the competition choice
        assertTrue(WebPages.tap(page, "eyeguidecf://stepcounter/start"));
        // The app asks the page by evaluateJavascript. The test answers the callback with a JSON
        // value, so a string comes quoted.
        assertEquals("getSCName()", shadowOf(page).getLastEvaluatedJavascript());
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"Ann\"");
        assertEquals("getOutOfCompetition()", shadowOf(page).getLastEvaluatedJavascript());
        // The second answer is also a JSON string, "0"; it shows up later in setSCState(true,0).
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
        assertTrue(StepCounting.isTournamentRunning());
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Joining schedules an alarm whose PendingIntent goes to StepCountReceiver.
        assertEquals(StepCountReceiver.class.getName(),
                shadowOf(shadowOf(alarms).peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());

        // the counting service runs; the sensor counts since the device started: today's steps count from its first value
        Intent counting = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(StepCountService.class.getName(), counting.getComponent().getClassName());
        // Robolectric records the service start but does not run it; the service is built and
        // started here with the intent the app sent.
        Robolectric.buildService(StepCountService.class, counting).create().startCommand(0, 1);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{5000}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{6234}).build());
        // The first value (5000) is the base: 6234 - 5000 = 1234 steps today.
        assertEquals(1234, StepCounting.getTodaysStepCount());

        // the page reloads: the steps go to the tracker, the counts come back
        WebPages.finish(page);
        // Finishing the page starts the upload and the fetch in the background; the counts arrive
        // as a later script.
        TestSupport.waitFor("the counts", () -> WebPages.scripts(page).contains("setSCCount("));
        String scripts = WebPages.scripts(page);
        assertTrue(scripts, scripts.contains("setSCState(true,0)"));
        assertTrue(scripts, scripts.contains("<tr><td>1. Ann</td><td>1234</td></tr>"));
        assertTrue(scripts, scripts.contains("setSCCount('1234', '1234', '1234', '-');"));
        JSONObject device = WebPages.serverState().getJSONObject("visitor").getJSONObject("steps")
                .getJSONObject(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        assertEquals("Ann", device.getString("nick"));
        assertEquals(StepCounting.getDeviceHash(), device.getString("authentication"));

        // the alarm uploads the steps counted since
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{6300}).build());
        // 6300 - 5000 = 1300 steps counted so far, uploaded by the alarm under today's day key.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        String today = StepCounting.formatDay(new Date());
        TestSupport.waitFor("the upload of the alarm", () -> WebPages.serverState().toString()
                .contains("\"" + today + "\":1300"));

        // the device restarts: the sensor counts from 0 again, today's steps go on
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{100}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(stepCounter, new float[]{250}).build());
        // After the restart, 100 is the new base: 1300 + (250 - 100) = 1450.
        assertEquals(1450, StepCounting.getTodaysStepCount());

        // counting in the background needs the exemption from battery optimisation
        assertEquals("Step counter\nTo count your steps in the background, allow the app to ignore battery optimisation.", WebPages.dialog());
        WebPages.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(main.get()).getNextStartedActivity().getAction());

        // stop: no more alarms
        WebPages.tap(page, "eyeguidecf://stepcounter/stop");
        assertFalse(StepCounting.isTournamentRunning());
        // Stopping cancels the alarm, so none is scheduled any more.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(StepCountService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }
}
