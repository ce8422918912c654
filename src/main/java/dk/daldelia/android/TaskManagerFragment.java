package dk.daldelia.android;


import dk.daldelia.android.task.AbstractAsync;

/**
 * Fragment that loads its data through the TaskProvider of its subclass once it is visible and not
 * yet loaded, showing the progress indicator while the task runs.
 *
 * @param <Params> parameter type of the loading task
 * @param <Result> type of the loaded data
 */
public abstract class TaskManagerFragment<Params, Result> extends AbstractTaskFragment {

    /** The running load, null when none runs */
    private AbstractAsync.AsyncTaskWrapper<Params, Result> task;

    /**
     * The provider of the loading task; null means there is nothing to load.
     */
    protected abstract TaskProvider<Params, Result> getTaskProvider();

    /**
     * @return true when the data is already there and no load is needed
     */
    protected abstract boolean isLoaded();

    /**
     * Only a visible fragment loads; a page of a ViewPager becomes visible when it is selected.
     */
    protected boolean isFragmentVisible() {
        return getUserVisibleHint();
    }

    /** After onActivityCreated, so subclasses have set up what isLoaded and the task read. */
    @Override
    public void onStart() {
        super.onStart();
        loadIfNeeded();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Before the fragment starts onStart starts the load instead.
        if (isVisibleToUser && getView() != null) {
            loadIfNeeded();
        }
    }

    private void loadIfNeeded() {
        // task == null keeps onStart and setUserVisibleHint from starting a second load when both
        // fire.
        if (task == null && !isLoaded() && isFragmentVisible()) {
            load();
        }
    }

    /**
     * Cancels a running load and loads the data again.
     */
    protected void reload() {
        // The cancelled load's done() sees isCanceled and leaves the new task and the progress
        // indicator alone.
        cancelTask();
        load();
    }

    private void load() {
        final TaskProvider<Params, Result> taskProvider = getTaskProvider();
        // With no provider no indicator shows and task stays null, so each later start checks
        // again.
        if (taskProvider == null) {
            return;
        }
        runAndShowProgressIndicator();
        task = taskProvider.loadData(new AbstractResponseListener<Result>(this) {
            @Override
            public void success(Result result) {
                taskProvider.dataLoaded(result);
            }

            @Override
            public void done() {
                // A load cancelled by reload must not clear the state of the load that replaced it.
                if (!isCanceled()) {
                    task = null;
                    stopAndHideProgressIndicator();
                }
            }
        });
    }

    private void cancelTask() {
        if (task != null) {
            task.doCancel(true);
            task = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a running load together with the fragment.
        cancelTask();
    }
}
