package dk.daldelia.android.util;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects a shake: at least five strong movements, each less than 1 s after the previous one, all
 * within 1 s of the first.
 */
public class Shaker implements SensorEventListener {
    // Minimum movement force to consider. 20
    private static final int MIN_FORCE = 20;

    // Minimum times of direction change to consider. 5
    private static final int MIN_DIRECTION_CHANGE = 5;

    // Maximum pause between direction changes: 1 sec
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 1000;

    // Maximum allowed time for shake gesture: 1 sec
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 1000;

    private long mFirstDirectionChangeTime = 0;

    private int mDirectionChangeCount = 0;

    private long mLastDirectionChangeTime;

    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;

    private ShakerListener mShakeListener;

    public void setOnShakeListener(ShakerListener shakeListener) {
        this.mShakeListener = shakeListener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // not needed
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // get x y z coordinates
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // calculate device movement force
        float totalMovementForce = Math.abs(x + y + z - lastX - lastY - lastZ);

        // if force is considerable
        if (totalMovementForce > MIN_FORCE) {
            // calculate the time
            long now = System.currentTimeMillis();
            // Save time of first direction change
            if (mFirstDirectionChangeTime == 0) {
                // The first strong movement starts the window and counts toward the total below,
                // since its gap to itself is 0.
                mFirstDirectionChangeTime = now;
                mLastDirectionChangeTime = now;
            }

            // check if direction change was within time range
            long lastChangeWasAgo = now - mLastDirectionChangeTime;
            if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {
                // store time
                mLastDirectionChangeTime = now;
                // lastX..lastZ advance only on counted movements; after a reset they are zero, so
                // the next force is measured from rest.
                mDirectionChangeCount++;

                // store last sensor value
                lastX = x;
                lastY = y;
                lastZ = z;

                // check if shake gesture was valid
                if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {
                    long totalDuration = now - mFirstDirectionChangeTime;
                    if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE) {
                        // Throws if no listener has been set.
                        mShakeListener.onShake();
                        resetShakeParameters();
                    }
                }

            } else {
                // A pause of 1 s or more drops the gesture in progress, and this movement does not
                // start a new one.
                resetShakeParameters();
            }
        }

    }

    /**
     * Resets the shake parameters
     */
    private void resetShakeParameters() {
        mFirstDirectionChangeTime = 0;
        mDirectionChangeCount = 0;
        mLastDirectionChangeTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    /**
     * Interface for shake gesture.
     */
    public interface ShakerListener {

        void onShake();
    }
}
