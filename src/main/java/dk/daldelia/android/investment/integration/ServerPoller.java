package dk.daldelia.android.investment.integration;

import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class to handle repeated calls to server.
 */
public class ServerPoller {
    private static final String TAG = "ServerPoller";

    /**
     * mInterval is both the initial minimum delay and the fixed period between timer firings.
     */
    private int mInterval, mResponseCode = 0;
    private boolean mRunning = false;
    private long mTimeLastRun = 0;
    private long mTimeFirstRun = 0;

    private Callback mListener;
    private Timer mTimer;

    public interface Callback {
        void pollback(int response);
    }

    /**
     * @param listener Listener to notify of updates.
     * @param interval Milliseconds between calls to server.
     * @param responseCode Value passed to the listener on each poll.
     */
    public ServerPoller(Callback listener, int interval, int responseCode) {
        this.mListener = listener;
        this.mInterval = interval;
        this.mResponseCode = responseCode;
    }

    /**
     * Default constructor
     * @param listener Listener to notify of updates.
     * @param interval Milliseconds between calls to server. This value will be used as minimum interval between server calls.
     */
    public ServerPoller(Callback listener, int interval) {
        this(listener, interval, 0);
    }

    /**
     * Run this ServerPoller object after a fixed time has passed since last notification. If the interval has passed, the run will be almost immediate.
     * If the interval has not passed, the run is delayed by the remaining part of the interval. This
     * mechanism will prevent re-querying the server, when this has just been done.
     */
    public void run() {
        long currentTime = System.currentTimeMillis();
        long executionDelay;
        long timeSinceLastRun = 0;
        // A run is already scheduled in the future, so that start time is kept. For example, with
        // a first run at 10500 and a current time of 10000, the delay is 500.
        if (mTimeFirstRun > currentTime) {
            executionDelay = mTimeFirstRun - currentTime;
        } else {
            timeSinceLastRun = currentTime - mTimeLastRun;
            // For example, with an interval of 5000 and 1200 ms since the last poll, the delay is
            // 3800. Once a full interval has passed, the delay is 0.
            executionDelay = timeSinceLastRun < (long) mInterval ? (long) mInterval - timeSinceLastRun : 0;
        }
        Log.d(TAG, String.format("currentTime: %s, mTimeFirstRun: %s, mTimeLastRun: %s, timeSinceLastRun: %s, executionDelay: %s", currentTime, mTimeFirstRun, mTimeLastRun, timeSinceLastRun, executionDelay));
        run(executionDelay);
    }

    public void run(long delay) {
        // Only one timer exists at a time. While a timer is active, later calls do nothing until
        // suspend clears it.
        if (mTimer == null) {
            mTimeFirstRun = System.currentTimeMillis() + delay;
            mTimer = new Timer();
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A firing is skipped while the previous poll is still awaiting done(), so
                    // polls never overlap. The flag is set before the callback, so a done() that
                    // comes back at once is not overwritten. These flags are read and written from
                    // the timer thread and callers without synchronization.
                    if (mListener != null && !isRunning()) {
                        mRunning = true;
                        mListener.pollback(mResponseCode);
                        mTimeLastRun = System.currentTimeMillis();
                    }
                }
            }, delay, mInterval);
        }
    }

    /**
     * Call this method to enable next execution.
     */
    public void done() {
        mRunning = false;
    }

    /**
     * Checks if this poller is running (ie. waiting for response).
     * @return True if waiting for response
     */
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Suspends execution by cancelling the timer task.
     */
    public void suspend() {
        // Timer is single-use once cancelled, so it is dropped and recreated by the next run.
        // done() resets the flag so polling can resume.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
        done();
    }
}
