/*
 * Runs API requests supplied as Executor objects and passes their results to the attached activity
 * when it implements TaskCallback. Its own Callback gets workerReady() once, on the first start
 * that finds a callback. execute marks the worker running and hands the executor a listener that
 * marks it stopped on done(). That listener forwards success, done and error only while a
 * TaskCallback is attached, so results arriving after onDetach are dropped.
 */
package dk.daldelia.android;

import android.app.Activity;
import android.util.Log;

import dk.daldelia.android.integration.NetworkError;

/**
 * A common task worker.
 *
 * @see AbstractWorker
 */
public class CommonTaskWorker extends AbstractWorker<CommonTaskWorker.Callback> {
    private static final String TAG = "CommonTaskWorker";

    /**
     * Lifecycle callback notified of lifecycle events in the android architecture.
     */
    public interface Callback {

        void workerReady();
    }

    public interface Executor<T> {
        void execute(AbstractResponseListener<T> pListener);
    }

    public interface TaskCallback<T> {

        void success(T pResult);

        void done();

        void error(NetworkError pNetworkError, T pResult);
    }

    private boolean started;
    private TaskCallback taskCallback;

    @Override
    protected void start() {
        super.start();
        // A start without a callback does not set started, so a later start with a callback can
        // still send workerReady.
        if (hasCallback() && !started) {
            getCallback().workerReady();
            started = true;
        }
    }

    public boolean isStarted() {
        return started;
    }


    /**
     * Execute an executor that is responsible for making data request against the API.
     *
     * @param pTask a worker to execute
     */
    public <T> void execute(Executor<T> pTask) {
        // With no activity task callback installed, the request is neither marked running nor
        // executed.
        if (!hasTaskCallback()) {
            Log.w(TAG, "No task callback is installed. Ignoring request execute");
            return;
        }

        running();

        pTask.execute(this.<T>getListener());
    }

    private <T> AbstractResponseListener<T> getListener() {
        return new AbstractResponseListener<T>(this) {

            /**
             * Response from client.
             *
             * @param pResult the result
             */
            @Override
            public void success(T pResult) {
                if (hasTaskCallback()) {
                    CommonTaskWorker.this.<T>getTaskCallback().success(pResult);
                }
            }

            @Override
            public void done() {
                // The worker is marked stopped before checking for a task callback, so the running
                // state clears even after the activity has detached.
                CommonTaskWorker.this.stopped();

                if (hasTaskCallback()) {
                    CommonTaskWorker.this.<T>getTaskCallback().done();
                }
            }

            @Override
            public void error(NetworkError networkError, T pResult) {
                // The base error handling runs before the task callback sees the error.
                super.error(networkError, pResult);
                if (hasTaskCallback()) {
                    CommonTaskWorker.this.<T>getTaskCallback().error(networkError, pResult);
                }
            }
        };
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Activity pActivity) {
        super.onAttach(pActivity);
        // An activity that does not implement TaskCallback leaves taskCallback unchanged, which is
        // null after any earlier onDetach.
        if (pActivity instanceof TaskCallback) {
            taskCallback = (TaskCallback) pActivity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        taskCallback = null;
    }

    private boolean hasTaskCallback() {
        return taskCallback != null;
    }

    private <T> TaskCallback<T> getTaskCallback() {
        return taskCallback;
    }

}
