package dk.daldelia.android;

import dk.daldelia.android.task.AbstractAsync;

/**
 * Supplies a TaskManagerFragment with the task that loads its data and takes the loaded result.
 *
 * @param <Params> parameter type of the task
 * @param <Result> type of the loaded data
 */
public abstract class TaskProvider<Params, Result> {

    /**
     * Starts the task that loads the data, reporting to the given listener.
     */
    public abstract AbstractAsync.AsyncTaskWrapper<Params, Result> loadData(AbstractResponseListener<Result> listener);

    /**
     * Called with the result of a successful load.
     */
    public abstract void dataLoaded(Result result);
}
