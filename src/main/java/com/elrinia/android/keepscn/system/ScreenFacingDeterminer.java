/*
 * Tracks whether the screen faces up or down from the accelerometer's z axis and notifies one
 * listener only when that facing changes. start registers a sensor listener once and stop
 * unregisters it; stop also clears the last facing, so the first reading after a restart always
 * triggers a callback. Callbacks arrive from SensorManager into SensorListener, which shares the
 * screenFacing and screenFacingListener fields with the outer class.
 */
package com.elrinia.android.keepscn.system;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elrinia.android.log.Log;

public class ScreenFacingDeterminer {
    private static final String TAG = ScreenFacingDeterminer.class.getSimpleName();

    private SensorManager sensorManager;

    private SensorEventListener accelerometerListener;

    public enum ScreenFacing {UP, DOWN}

    /**
     * Last reported facing; null before the first reading and after stop().
     */
    private ScreenFacing screenFacing;
    private boolean started = false;

    private ScreenFacingListener screenFacingListener;

    public ScreenFacingDeterminer(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public boolean isDeterminationSupported() {
        return sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null;
    }

    /**
     * Calling start again while started does nothing, so a second listener passed in is ignored.
     */
    public void start(ScreenFacingListener screenFacingListener) {
        if (!started) {
            if (isDeterminationSupported()) {
                sensorManager.registerListener(
                        accelerometerListener = new SensorListener(),
                        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                        SensorManager.SENSOR_DELAY_NORMAL);
                this.screenFacingListener = screenFacingListener;
                started = true;
            } else {
                // Thrown when the device has no accelerometer; call isDeterminationSupported first
                // to avoid it.
                throw new RuntimeException("Screen facing detection is not supported.");
            }
        }
    }

    public void stop() {
        if (started) {
            started = false;
            // Clearing the facing makes the next reading differ from it, so a restarted listener
            // always gets the current state.
            screenFacing = null;
            screenFacingListener = null;
            if (accelerometerListener != null) {
                sensorManager.unregisterListener(accelerometerListener);
            }
        }
    }

    private class SensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent sensorEvent) {
            // Readings arriving after stop has cleared the listener are dropped.
            if (screenFacingListener != null) {
                ScreenFacing curScreenFacing = getScreenFacing(sensorEvent.values[2]);
                if (screenFacing != curScreenFacing) {
                    Log.d(TAG, "Screen facing changed. New facing: " + curScreenFacing);
                    screenFacing = curScreenFacing;
                    screenFacingListener.onScreenFacingChanged(screenFacing);
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {
        }

        private ScreenFacing getScreenFacing(float zAccelValue) {
            // z is the acceleration along the axis out of the screen: about 9.8 for a phone lying
            // face up gives UP, about -9.8 gives DOWN, and exactly 0 counts as UP.
            return (zAccelValue >= 0) ? ScreenFacing.UP : ScreenFacing.DOWN;
        }
    }

    public interface ScreenFacingListener {

        /**
         * Signals that screen facing was changed. Listener won't be called if screen facing is not changed.
         * @param screenFacing new screen facing type.
         */
        public void onScreenFacingChanged(ScreenFacing screenFacing);
    }
}
