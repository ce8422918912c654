package dk.daldelia.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import dk.daldelia.android.integration.ActivityProvider;

/**
 * Suport for Worker as fragment with callbacks
 *
 * @param <T> The type of the callbackinterface
 */
public abstract class AbstractWorker<T> extends Fragment implements ActivityProvider {

    /** The callback which calls this worker and listen for results (the caller) */
    private T callback;
    /** Bool to indicate if this task is processing or not */
    private boolean running;


    public T getCallback() {
        return callback;
    }

    protected boolean hasCallback() {
        if (callback == null) {
            Log.w(getClass().getSimpleName(), "Callback was null!!" + getClass().getSimpleName());
        }
        return callback != null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Always retained, so work in progress and its state outlive an activity restart; the
        // callback is rebound in onAttach.
        setRetainInstance(true);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called on every activity creation, including after a restart of a retained worker, so
        // start() must tolerate being called again.
        start();
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // Unchecked cast: the host is assumed to implement T; a mismatch shows up only where the
        // callback is used.
        callback = (T) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no results are delivered to a detached activity; hasCallback() guards against
        // this.
        callback = null;
    }

    /**
     * Called from onActivityCreated to start the work
     */
    protected void start() {
    }

    /**
     * Cast current activity as AbstractTaskActivity
     *
     * @return current activity as AbstractTaskActivity
     */
    @Override
    public AbstractTaskActivity getTaskActivity() {
        return (AbstractTaskActivity) getActivity();
    }

    /**
     * If true processing is running!
     * @return true if running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Notify this class that a worker is running (not async)
     *
     */
    protected void running() {
        running = true;
    }

    /**
     * Stop running indicator when needed
     *
     * @see #running()
     */
    protected void stopped() {
        running = false;
    }

    protected MobilebankApplication getMobilbankApplication() {
        return MobilebankApplication.getMobilbankApplication();
    }


}
