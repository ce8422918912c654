package dk.daldelia.android.login.launch;

import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchPage;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.login.launch.service.LaunchService;
import dk.daldelia.android.login.launch.service.OperationalStatusService;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.task.AbstractAsync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Worker for first launch workflows, this worker will fetch images from server or use image bundled with
 * apk. After download to file system has finished correct first launch screen will be used.
 */

public class SplashScreenWorker extends AbstractWorker<SplashScreenWorker.Callback> {
    /**
     * Counts as one step of progress, so the bar starts at one of (pages + 1) once launch data has
     * arrived and before any image is resolved.
     */
    private static final int LAUNCH_PAGE_REQUEST_COUNT = 1; // 1: getting launch data from server

    /**
     * Static, so tasks registered by one worker instance stay visible to every later instance
     * until deleted, cleared or cancelled. Keys are hash codes, so two entries with the same hash
     * code replace each other.
     */
    private static SparseArray<AbstractAsync.AsyncTaskWrapper<?, ?>> downloadingTasks = new SparseArray<AbstractAsync.AsyncTaskWrapper<?, ?>>();
    private int pendingRequestsCount = 0;
    private int totalRequestsCount = 0;
    /**
     * Its hash code is the key under which the launch data request is stored in downloadingTasks,
     * so it can be removed again when that request finishes.
     */
    private final Object LAUNCH_DATA_KEY = new Object();

    interface Callback {
        /**
         * This method is called when launch data request from server has failed or holds no pages to show.
         */
        void onGetLaunchDataHasError();

        /**
         * This method is caleld when image request from server has failed.
         */
        void onLaunchImageDownloadingFailed();

        /**
         * This method is called when image is ready to be shown
         */
        void onReadyToContinue();

        /**
         * This method is used to show progress bar during image downloading.
         */
        void setProgressBarProgess(int maxValue, int progress);

        /**
         * When app is built without using assets no meaningfull image can be shown.
         */
        void onBuildWithoutAssets();
    }


    static SplashScreenWorker newInstance() {
        return new SplashScreenWorker();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes true so the operational status service is asked to clear its cache on every
        // activity creation.
        getOperationalStatus(true);
    }

    /** Check state for Whatsnew or Welcome before calling for Launch Page download.. 
     * If operational statusOK then go directly to Login 
     */
    protected void getOperationalStatus(final boolean clearCache) {
    	
    	OperationalStatusService.getOperationalStatus(new AbstractResponseListener<OperationalStatus>(this) {

            @Override
            public void success(OperationalStatus result) {
            	//If determined that images do not need to be downloaded then continue
            	if (StateMachine.getInstance().getCurrentState().useDefaultIntent()) {
            		//Set progress to full and continue to login layout
            		getCallback().setProgressBarProgess(100, 100);
                    // When the current state uses the default intent, no launch data or images are
                    // requested at all.
                    getCallback().onReadyToContinue();
            	} else {
            		//Initiate first launch request 
            		if (!isRunning()){
            			// Launch data is reset before every new request and only while the worker
            			// is not running, so a second callback cannot start a parallel request.
            			LaunchService.resetLaunchData();
                        startWorker();
                        running();
                    }
            	}
            }
            //If failure, perform first launch procedures and flag the network error
            @Override
            public void error(NetworkError networkError, OperationalStatus result) {
            	//Initiate first launch request
            	if (!isRunning()){
            		LaunchService.resetLaunchData();
                    startWorker();
                    running();
                }
                // The network error is flagged even when a request is already running; the first
                // launch flow still proceeds as if the status were fine.
                OperationalStatusService.flagNetworkError();
            }
        }, clearCache);
    	
    }
    
    /**
     * Starting Worker. This method requests launch data for first launch.
     * When first launch data is ready initializing of image loading will start. If the request fails
     * an error will be shown.
     */

    public void startWorker() {
        AbstractAsync.AsyncTaskWrapper<?, ?> wrap = LaunchService.getLaunchData(new AbstractResponseListener<Launch>(this) {
            @Override
            public void success(Launch result) {
                // Removes the finished request so cancelTasksInProgress does not try to cancel it.
                downloadingTasks.delete(LAUNCH_DATA_KEY.hashCode());
                initiateImageLoading(result, false);
            }

            @Override
            public void error(NetworkError networkError, Launch result) {
                downloadingTasks.delete(LAUNCH_DATA_KEY.hashCode());
                getCallback().onGetLaunchDataHasError();
            }
        });
        // A null wrapper is not stored, since cancelTasksInProgress calls methods on every stored
        // value.
        if (wrap != null) {
            this.downloadingTasks.put(this.LAUNCH_DATA_KEY.hashCode(), wrap);
        }
    }

    public void initiateImageLoading(Launch launchResponse, boolean fromAssets) {
        LaunchPage[] welcomePageList = null;
        LaunchPage[] whatsNewPageList = null;
        
        boolean showWelcome = StateMachine.getInstance().getCurrentState().shouldWelcomePagesBeDisplayed();
        boolean showWhatsNew = StateMachine.getInstance().getCurrentState().shouldWhatsNewPagesBeDisplayed();
        
        //Build welcome list
        if (showWelcome) {
        	welcomePageList = launchResponse.getWelcomePageList();
        }
        
        //Build WhatsNew list
        if (showWhatsNew) {
        	whatsNewPageList = launchResponse.getWhatsNewPageList();
        }
        
        // An empty array counts the same as a list that is not shown; images are only loaded if at
        // least one of the two lists has pages.
        if ((whatsNewPageList != null && whatsNewPageList.length > 0) || (welcomePageList != null && welcomePageList.length > 0)){
        	prepareImageLookup(welcomePageList, whatsNewPageList, fromAssets);
        } else if (StateMachine.getInstance().getCurrentState().shouldLoginPageBeDisplayed()){
            getCallback().setProgressBarProgess(100, 100);
            getCallback().onReadyToContinue();
            return;
        } else {
        	//No images to be loaded for welcome and what's new
        	if (fromAssets) {
                Log.w(LaunchService.class.getSimpleName(),
                        "initiateImageLoading error: Both welcome and whats new must not be empty in launch.json from assets." +
                                ". Please verify that launch.json is added properly to your build.");
                getCallback().onBuildWithoutAssets();
            } else {
                getCallback().onGetLaunchDataHasError();
            }
        }
    }
    
    

    /**
     * This method prepares the actual image look ups in local file system or downloads images not previously done.
     *
     */
    private void prepareImageLookup(LaunchPage[] welcomePageList, LaunchPage[] whatsNewPageList, boolean fromAssets) {
        List<String> assetImages = null;
        try {
            // Lists only the root of the assets folder, so only images placed there are found as
            // bundled.
            assetImages = Arrays.asList(getActivity().getAssets().list(""));
        } catch (IOException e) {
            Log.w(LaunchService.class.getSimpleName(), e);
            getCallback().onLaunchImageDownloadingFailed();
            return;
        }
        List<LaunchPage> tempList = new ArrayList<LaunchPage>();
        
        //Add Welcome pages to launch list
        if (welcomePageList != null){
        	tempList.addAll(Arrays.asList(welcomePageList));
        }
        //Add Whats New pages to launch list
        if (whatsNewPageList != null){
        	tempList.addAll(Arrays.asList(whatsNewPageList));
        }
        
        pendingRequestsCount = tempList.size();
        // For example, 2 welcome and 3 what's new pages give 5 pending and a total of 6, and the
        // bar starts at 1 of 6.
        totalRequestsCount = pendingRequestsCount + LAUNCH_PAGE_REQUEST_COUNT;

        // Remove any unreferenced images
        if (!fromAssets) LaunchCacheManager.deleteUnreferencedImages(tempList);

        getCallback().setProgressBarProgess(totalRequestsCount, LAUNCH_PAGE_REQUEST_COUNT);//For first launch page data
        lookupImages(tempList, assetImages, fromAssets);

    }

    /** 
     * This method performs the look up of images for the argument id's provided. If missing on the local file systems a download request is created
     * from server. If an image is found on file system this counts as one completed download.
     *
     * @param assetImages - a list of image names which have been set correctly in assets of this app
     */
    private void lookupImages(List<LaunchPage> launchPages, List<String> assetImages, boolean fromAssets) {
        // Tracks names already sent for download so pages sharing one image start one download
        // only.
        List<String> queued = new ArrayList<String>();

        for (LaunchPage launchPage : launchPages){
            Resource resource = launchPage.getResource();
            // Location defaults to disk and is switched to asset only when the name is found among
            // the bundled files.
            resource.setLocation(LaunchCacheManager.Location.DISK);
            if (assetImages.contains(resource.getName())) {
                decreasePendingRequests();
                resource.setLocation(LaunchCacheManager.Location.ASSET);
                continue; // Precede checks if resource exist in assets
            }

            // If image is not found bundled with apk we will check if image is stored on filesystem otherwise try to initialize download of image.
            if (!fromAssets) {
                if (LaunchCacheManager.fileExistInFileSystem(resource.getName())) {
                    decreasePendingRequests();
                    continue;
                }
                // A page whose image is already queued decreases the pending count at once; the
                // queued download still holds its own count until it finishes.
                if (!queued.contains(resource.getName())) {
                    queued.add(resource.getName());
                    downLoadImageFromServer(resource);
                } else {
                    decreasePendingRequests();
                }
            } else {
                // With asset data, a missing asset still counts as done so the pending count can
                // reach zero.
                decreasePendingRequests();
                Log.w(SplashScreenWorker.class.getSimpleName(),
                        "lookupImages error: Images defined in launch.json should always exist in assets. " +
                                "Please verify that files are added properly to your build.");
            }
        }


    }

    /**
     * Initializing first launch image download request from server
     *
     * @param resource resource with useful information on image to download
     */
    private void downLoadImageFromServer(Resource resource) {
        AbstractAsync.AsyncTaskWrapper<?, ?> wrap = LaunchService.loadNetworkResource(new AbstractResponseListener<Resource>(this) {
            @Override
            public void success(Resource resultData) {
                if (resultData != null) {
                    // The entry is keyed by the hash code of the resource passed in; deleting by
                    // resultData only removes it if it has the same hash code.
                    downloadingTasks.delete(resultData.hashCode());
                }
                decreasePendingRequests();
            }

            @Override
            public void error(NetworkError networkError, Resource resultData) {
                if (resultData != null) {
                    downloadingTasks.delete(resultData.hashCode());
                }
                // A failed image does not decrease the pending count, so onReadyToContinue is not
                // called after an image error.
                getCallback().onLaunchImageDownloadingFailed();
            }
        }, resource);

        downloadingTasks.put(resource.hashCode(), wrap);
    }

    /**
     * Each resolved page lowers the count by one and reports progress; reaching exactly zero
     * clears all stored tasks and continues once.
     */
    private void decreasePendingRequests() {
        --pendingRequestsCount;
        getCallback().setProgressBarProgess(totalRequestsCount, getProgress());
        if (pendingRequestsCount == 0) {//Indicating all requests do not require further requests to finish
            downloadingTasks.clear();
            getCallback().onReadyToContinue();
        }
    }

    /**
     * For example, total 6 with 2 pending gives progress 4.
     */
    private int getProgress() {
        return totalRequestsCount - pendingRequestsCount;
    }


    /**
     * Catch up request to get launch data bundled in the assets of this app.
     */
    private void getLaunchDataFromAssets() {
        LaunchService.getLaunchDataFromAssets(new AbstractResponseListener<Launch>(this) {
            @Override
            public void success(Launch result) {
                initiateImageLoading(result, true);
            }

            @Override
            public void error(NetworkError networkError, Launch result) {
                Log.w(SplashScreenWorker.class.getSimpleName(),
                        "getLaunchDataFromAssets error: The app is build without correct setup. " +
                                "Please verify that launch.json is added properly to your build.");
                getCallback().onBuildWithoutAssets();
            }
        });
    }

    /**
     * Stops all tasks in progress before letting a new request go through.
     * If requested, launch data is then loaded from assets.
     */
    public void cancelTasksInProgress(boolean fromAssets) {
        if (downloadingTasks != null) {
            // Cancels every stored task that is not already cancelled, then clears the whole map,
            // including keys stored by other instances.
            for (int i = 0; i < downloadingTasks.size(); i++) {
                int key = downloadingTasks.keyAt(i);
                // get the object by the key.
                if (!downloadingTasks.get(key).isCancelled()) {
                    downloadingTasks.get(key).doCancel(true);
                    Log.i(SplashScreenWorker.class.getSimpleName(),
                            "Going to use data from assets - stopping task in progress: " + i);
                }
            }
            downloadingTasks.clear();
        }
        // Assets are read only after the running tasks are cancelled, so late server answers are
        // not mixed with asset data.
        if (fromAssets) {
            getLaunchDataFromAssets();
        }
    }

    public void resetData() {
        LaunchService.resetLaunchData();
    }
}
