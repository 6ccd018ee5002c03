/*
 * Turns accelerometer readings into shake callbacks: each reading becomes a total acceleration in
 * g, readings above a threshold count as moves, and three moves inside one second fire onShake, at
 * most once every 1.5 seconds. Listening starts in the constructor, so moves are counted even
 * before setOnShakeListener is called; stop and start unregister and register this same object.
 * All counting state lives in fields updated only by onSensorChanged.
 */
package com.calrozo.myutillibrary;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Listens to the accelerometer from construction on and reports a shake: several strong moves
 * (acceleration well above gravity) within a short time.
 */
public class ShakeListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    // acceleration (in g) that counts as a strong move
    private static final float SHAKE_THRESHOLD_G = 2.2f;
    private static final int MOVES_FOR_SHAKE = 3;
    private static final long MOVES_WINDOW_MS = 1000;
    private static final long MIN_MS_BETWEEN_SHAKES = 1500;

    private final SensorManager mSensorManager;
    private OnShakeListener mOnShakeListener;
    private int mMoveCount = 0;
    private long mFirstMoveTime = 0;
    private long mLastShakeTime = 0;

    public ShakeListener(Context context) {
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        register();
    }

    public void setOnShakeListener(OnShakeListener listener) {
        mOnShakeListener = listener;
    }

    /** Starts listening again after {@link #stop()}. */
    public void start() {
        register();
    }

    /** Stops listening to the accelerometer. */
    public void stop() {
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
    }

    private void register() {
        if (mSensorManager == null) {
            return;
        }
        Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null) {
            mSensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.values == null || event.values.length < 3) {
            return;
        }
        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        // Magnitude in g: a phone lying still reads about (0, 0, 9.81), which is 1.0 g and
        // ignored; (15, 10, 20) gives sqrt(725) / 9.81, about 2.74 g, which counts as a move.
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
        if (gForce < SHAKE_THRESHOLD_G) {
            return;
        }

        long now = System.currentTimeMillis();
        // A move more than 1000 ms after the window's first move starts a new window; since
        // mFirstMoveTime begins at 0, the very first move always does.
        if (now - mFirstMoveTime > MOVES_WINDOW_MS) {
            mFirstMoveTime = now;
            mMoveCount = 0;
        }
        mMoveCount++;

        // If three moves come before 1500 ms have passed since the last shake, the count keeps
        // growing and the shake fires on the first move after that gap, provided the window has
        // not restarted; after firing, only the count is reset, not the window start.
        if (mMoveCount >= MOVES_FOR_SHAKE && now - mLastShakeTime > MIN_MS_BETWEEN_SHAKES) {
            mLastShakeTime = now;
            mMoveCount = 0;
            if (mOnShakeListener != null) {
                mOnShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
