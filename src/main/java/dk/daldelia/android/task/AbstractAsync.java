/*
 * Runs a subclass's doInBackgroundImp on an Android AsyncTask and routes the outcome to an
 * IResponseListener. Each execute call builds a fresh AsyncTaskWrapper and hands it to TaskQueue,
 * which either starts it or queues it. onPreExecute aborts with NoNetworkError when there is no
 * usable connection. doInBackground turns any thrown exception into either a network error or a
 * REST API exception. onPostExecute then calls exactly one of error, apiException or success, or
 * destroyed when the listener's activity is gone. Both done and destroyed report completion to
 * TaskQueue so that a queued task can start.
 */
package dk.daldelia.android.task;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.module.kotlin.KotlinModule;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.NetworkErrorTimeout;
import dk.daldelia.android.integration.NetworkErrorTransactionTimeout;
import dk.daldelia.android.integration.NetworkErrorUnknown;
import dk.daldelia.android.integration.NetworkException;
import dk.daldelia.android.integration.NoNetworkError;
import dk.daldelia.android.integration.RestApiErrorException;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.signing.SigningDetail;
import dk.daldelia.android.util.ObjectMapperUtils;

import java.util.concurrent.Executor;

public abstract class AbstractAsync<Params, ResultEntity> {

    private static final String TAG = "AbstractAsync";

    /**
     * Shared by every task this instance executes; its callbacks are invoked from onPreExecute,
     * onPostExecute, doCancel and onCancelled.
     */
    protected final IResponseListener<ResultEntity> listener;

    public AbstractAsync(IResponseListener<ResultEntity> listener) {
        this.listener = listener;
    }

    /**
     * A null executor makes TaskQueue start the task with execute() rather than executeOnExecutor.
     */
    public final AsyncTaskWrapper<Params, ResultEntity> execute(Params... params) {
        return execute(null, params);
    }

    /**
     * Each call creates a new wrapper with its own error fields, so one instance can be executed
     * repeatedly. The returned task lets callers stop it through doCancel.
     */
    public final AsyncTaskWrapper<Params, ResultEntity> execute(Executor executor, Params... params) {
        AsyncTaskWrapper<Params, ResultEntity> task = new AsyncTaskWrapper<Params, ResultEntity>(
                params) {
            // Set in doInBackground and read in onPostExecute. Only one catch block runs per
            // execution, so at most one of these two fields is non-null.
            private NetworkError networkError = null;
            private RestApiException restApiException = null;

            @Override
            protected ResultEntity doInBackground(Params... params) {
                ResultEntity result = null;
                // On any failure the result stays null. Exceptions outside the listed types are
                // replaced by NetworkErrorUnknown, so the listener never receives the raw
                // exception.
                try {
                    result = doInBackgroundImp(params);
                } catch (NetworkException e) {
                    networkError = e;
                    Log.e(TAG, "NetworkException", e);
                } catch (RestApiException e) {
                    restApiException = e;
                    Log.e(TAG, "RestApiException", e);
                } catch (RestApiErrorException e) {
                    networkError = e;
                    Log.e(TAG, "RestApiErrorException", e);
                } catch (NetworkErrorTimeout timeout) {
                    Log.e(TAG, "NetworkErrorTimeout", timeout);
                    networkError = timeout;
                } catch (NetworkErrorTransactionTimeout timeout) {
                    Log.e(TAG, "networkErrorTransactionTimeout", timeout);
                    networkError = timeout;
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                    networkError = new NetworkErrorUnknown();
                    Log.e(getClass().getSimpleName(), "Unable to complete task", e);
                }

                // Hold the result back while the app is in the background
                synchronized (MobilebankApplication.getMobilbankApplication()) {
                    // When the app is in the background and the subclass has not opted in, the
                    // worker blocks on the application object's monitor until something notifies
                    // it. The wait releases the lock while blocked. The condition is checked once,
                    // not in a loop, so any wake-up, including an interrupt from doCancel(true),
                    // returns the result.
                    if (!continueInBackground() && MobilebankApplication.getMobilbankApplication().isInBackground()) {
                        try {
                            Log.i(TAG, "Letting the background thread wait");
                            MobilebankApplication.getMobilbankApplication().wait();
                        } catch (InterruptedException e) {
                            // Ignore
                        }
                    }

                    return result;
                }
            }

            @Override
            protected void onPostExecute(ResultEntity result) {
                // The subclass hook runs before the activity check, so it runs even when the
                // listener will only get destroyed.
                super.onPostExecute(result);
                onPostExecuteImp(result);

                AbstractTaskActivity context = listener.getContext();

                // A null context always takes this branch. For example, SilentListener returns
                // null here, so its success is never reached. This branch skips listener.done and
                // only advances the queue.
                if (context == null || context.isFinishing() || context.isTaskActivityDestroyed()) {
                    listener.destroyed(result);
                    destroyed();
                } else {
                    // The finally clause makes done, and with it the queue advance, run even if a
                    // listener callback throws.
                    try {
                        if (networkError != null) {
                            listener.error(networkError, result);
                        } else if (restApiException != null) {
                            if (listener instanceof AbstractTransactionResponseListener) {
                                // For transaction listeners, the exception text is parsed as JSON
                                // into a SigningDetail. The detail is passed on only when both the
                                // signing type and the default signing text are present; otherwise
                                // the plain apiException overload is used.
                                SigningDetail detail = mapSigningDetail(restApiException.getExceptionText());
                                if (detail != null && detail.getSigningType() != null && detail.getDefaultSigningText() != null) {
                                    listener.apiException(restApiException, detail);
                                } else {
                                    listener.apiException(restApiException);
                                }
                            } else {
                                listener.apiException(restApiException);
                            }
                        } else {
                            // StatusMessage results reach handleStatusMessage before success, and
                            // only for transaction listeners.
                            if (listener instanceof AbstractTransactionResponseListener && result instanceof StatusMessage) {
                                ((AbstractTransactionResponseListener) listener).handleStatusMessage((StatusMessage) result);
                            }
                            listener.success(result);
                        }
                    } finally {
                        done();
                    }
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                ConnectivityManager connMgr =
                        (ConnectivityManager) MobilebankApplication.getMobilbankApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                // With no active network, or one that is neither connected nor connecting, the
                // task is cancelled before any work starts and preExecute is not called. AsyncTask
                // then calls onCancelled instead of onPostExecute.
                if ((networkInfo == null) || (!networkInfo.isConnectedOrConnecting())) {
                    cancel(true);
                    listener.error(new NoNetworkError(), null);
                } else {
                    listener.preExecute();
                }
            }

            @Override
            public boolean doCancel(boolean mayInterruptIfRunning) {
                Log.d("TraceAsync", "doCancel started");
                boolean returnValue = cancel(mayInterruptIfRunning);
                Log.d("TraceAsync", "cancel executed returnValue: [" + returnValue + "]");
                try {
                    listener.cancel();
                } catch (Exception e) {
                    if (Log.isLoggable(TAG, Log.WARN)) {
                        Log.w(TAG, "error calling cancel", e);
                    }
                }
                return returnValue;
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                Log.d("TraceAsync", "onCancelled called");
                // Cancellation also notifies the listener and frees the queue. Without this call,
                // a cancelled task would stall the pre-Honeycomb queue.
                done();
            }

            private void destroyed() {
                // Frees the queue without calling listener.done, because the listener's activity
                // is gone.
                TaskQueue.getInstance().done();
            }

            private void done() {
                // Listeners that report handling done themselves are skipped, but the queue is
                // always advanced.
                if (listener != null && !listener.isDoneHandledByListener()) {
                    listener.done();
                }

                TaskQueue.getInstance().done();
            }
        };

        TaskQueue.getInstance().add(task, executor);

        return task;
    }

    /**
     * Returns null for null or empty text and for any parse failure. The Kotlin and Joda modules
     * are registered on the mapper from ObjectMapperUtils on every call.
     */
    private SigningDetail mapSigningDetail(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        ObjectMapper mapper = ObjectMapperUtils.getObjectMapper();
        try {
            return mapper
                    .registerModule(new KotlinModule())
                    .registerModule(new JodaModule())
                    .readValue(text, SigningDetail.class);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Override to return true so that results are delivered while the app is in the background
     * instead of holding the worker thread.
     */
    protected boolean continueInBackground() {
        return false;
    }

    /**
     * Runs on the worker thread. Anything it throws is mapped by the catch blocks in
     * doInBackground.
     */
    protected abstract ResultEntity doInBackgroundImp(Params... params) throws Exception;

    /**
     * Runs on the main thread before any listener callback, with null when the work failed.
     */
    protected void onPostExecuteImp(ResultEntity result) {
    }

    /**
     * Keeps the params so that TaskQueue can start the task through the no-argument Task methods.
     */
    public static abstract class AsyncTaskWrapper<Params, ResultEntity> extends
            AsyncTask<Params, Void, ResultEntity> implements TaskQueue.Task {
        private Params[] params;

        public AsyncTaskWrapper(Params... params) {
            this.params = params;
        }

        @Override
        public AsyncTask<Params, Void, ResultEntity> execute() {
            return super.execute(params);
        }

        @Override
        public Object executeOnExecutor(Executor executor) {
            // Below Honeycomb the executor is ignored and the plain execute path is used.
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ? execute() : super.executeOnExecutor(executor, params);
        }

        public abstract boolean doCancel(boolean mayInterruptIfRunning);
    }
}
