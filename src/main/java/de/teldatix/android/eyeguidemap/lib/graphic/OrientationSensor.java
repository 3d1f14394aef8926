/*
 * Turns accelerometer and magnetometer readings into a rotation matrix and azimuth/pitch/roll,
 * smoothing each input with a low-pass filter, and attaches the latest gyroscope rates to every
 * report. Events are ignored unless start has been called and stop has not. Start also forgets the
 * earlier readings, so the first sample after it seeds the filter. A report goes out only after
 * both accelerometer and magnetometer have delivered a value and the matrix can be built;
 * gyroscope events never trigger one. Magnetometer accuracy changes go to an optional second
 * listener.
 */
package de.teldatix.android.eyeguidemap.lib.graphic;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * The device's orientation from the accelerometer and the magnetic field sensor, with the gyroscope's rates:
 * registered by the map view for those sensors, it reports the rotation matrix, the rates and the angles
 * (azimuth, pitch, roll in radians), and the compass accuracy.
 */
public final class OrientationSensor implements SensorEventListener {

    public interface OrientationListener {
        void onOrientationChanged(float[] rotationMatrix, float[] rates, float[] angles);
    }

    public interface CompassAccuracyListener {
        void onAccuracyChanged(short accuracy);
    }

    private final OrientationListener listener;
    private CompassAccuracyListener accuracyListener;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private final float[] rates = new float[3];
    private boolean hasGravity;
    private boolean hasGeomagnetic;
    private boolean running;

    public OrientationSensor(OrientationListener listener) {
        this.listener = listener;
    }

    public void setAccuracyListener(CompassAccuracyListener accuracyListener) {
        this.accuracyListener = accuracyListener;
    }

    public void start() {
        hasGravity = false;
        hasGeomagnetic = false;
        running = true;
    }

    public void stop() {
        running = false;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!running) {
            return;
        }
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                lowPass(event.values, gravity, hasGravity);
                hasGravity = true;
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                lowPass(event.values, geomagnetic, hasGeomagnetic);
                hasGeomagnetic = true;
                break;
            case Sensor.TYPE_GYROSCOPE:
                // The rates are only stored here; the next accelerometer or magnetometer report
                // carries whatever rates were received last.
                System.arraycopy(event.values, 0, rates, 0, 3);
                return;
            default:
                return;
        }
        if (hasGravity && hasGeomagnetic) {
            float[] rotation = new float[9];
            // getRotationMatrix returns false when the gravity and field vectors give no usable
            // matrix, for example near free fall, and then nothing is reported.
            if (SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                float[] angles = new float[3];
                SensorManager.getOrientation(rotation, angles);
                // The rates array is cloned because later gyroscope events keep overwriting it;
                // rotation and angles are new arrays on every report.
                listener.onOrientationChanged(rotation, rates.clone(), angles);
            }
        }
    }

    // smooths the raw values
    private static void lowPass(float[] input, float[] output, boolean initialized) {
        for (int i = 0; i < 3; i++) {
            // Exponential smoothing: each sample moves the stored value 15% of the way towards the
            // new reading, so an old 9.0 and a new 10.0 give 9.15. The first sample after start is
            // copied unchanged.
            output[i] = initialized ? output[i] + 0.15f * (input[i] - output[i]) : input[i];
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD && accuracyListener != null) {
            // Only the magnetometer's accuracy is forwarded. It is narrowed to short, which
            // Android's small SENSOR_STATUS values fit.
            accuracyListener.onAccuracyChanged((short) accuracy);
        }
    }
}
