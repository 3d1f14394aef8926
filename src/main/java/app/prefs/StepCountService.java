package app.prefs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;

import java.util.Date;

import app.util.NotificationHelper;
import de.teldatix.android.eyeguidecf.R;

/**
 * Counts the visitor's steps while the tournament runs (started by EyeGuideCFApp.startStepCountingTournament), in the
 * foreground: the step counter sensor counts since the device started, today's steps (stepCount_<day>, read by
 * StepCounting) are counted from its first reading of the day.
 */
public class StepCountService extends Service implements SensorEventListener {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs as a foreground service with notification id 2 and is restarted by the system if
        // killed. Without a step counter sensor, the notification still shows but nothing is
        // counted.
        startForeground(2, NotificationHelper.buildSimpleNotification(getString(R.string.sc_title), null, null, null, "stepcounter"));
        SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        Sensor counter = sensors.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter != null) {
            sensors.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        }
        return START_STICKY;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        String day = StepCounting.formatDay(new Date());
        // The sensor reports steps since boot as a float; the cast drops any fraction.
        int sinceBoot = (int) event.values[0];
        SharedPreferences prefs = getSharedPreferences("stepCountingPreferences", Context.MODE_PRIVATE);
        int base = prefs.getInt("stepCountBase_" + day, -1);
        int counted = StepCounting.getStepCount(new Date());
        // Worked example: base 1000 and 500 counted, then a reboot gives sinceBoot 20. Since 20 -
        // 1000 < 500, base becomes -480 and the count stays 500. With no base yet, counting
        // resumes from the stored count, usually 0.
        if (!prefs.contains("stepCountBase_" + day) || sinceBoot - base < counted) {
            // the first reading of the day, or the device restarted: go on from the steps counted so far
            base = sinceBoot - counted;
        }
        // Both values are keyed by the Berlin day, so a new day starts with no base.
        prefs.edit().putInt("stepCountBase_" + day, base).putInt("stepCount_" + day, sinceBoot - base).apply();
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onDestroy() {
        ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
