/*
 * Loads launch data from three places in turn: an in-memory static copy, a JSON file in
 * app-private storage, and a POST to "launch/launch". A server result is written to the file, so
 * later runs skip the network until resetLaunchData deletes it. A separate path parses a bundled
 * asset file instead. loadNetworkResource downloads a resource's URL into a private folder and
 * refuses names that would leave that folder. The availability checks read only the in-memory
 * copy, so they report false until a load has stored a result there.
 */
package dk.daldelia.android.login.launch.service;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.model.Launch;
import dk.daldelia.android.login.launch.model.LaunchParameters;
import dk.daldelia.android.login.launch.model.Resource;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.util.ObjectMapperUtils;
import dk.daldelia.android.util.PhoneUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class LaunchService {

    /**
     * Both timeouts are in milliseconds, so 5 seconds each, and only loadNetworkResource applies
     * them.
     */
    private static final int SO_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 5000;

    /**
     * Shared by saveToDiskCache, getFromDiskCache and resetLaunchData, so all three act on the
     * same private file.
     */
    private static final String LAUNCH_RESPONSE_FILE_NAME = "LaunchResponseFileName";
    /**
     * Static in-memory copy shared by every method here; it is written both by the post-execute
     * callback and by the asset-loading background thread.
     */
    private static Launch launchResponse = null;

    /**
     * With data already in memory the listener is called at once on the caller's thread and null
     * is returned, so callers must accept a null wrapper; otherwise the disk file is tried first
     * and the server only on a miss.
     */
    public static AsyncTaskWrapper<Void, Launch> getLaunchData(IResponseListener<Launch> responseListener) {

        if (launchResponse != null) {
            responseListener.success(launchResponse);
            return null;
        }
        return new AbstractAsync<Void, Launch>(responseListener) {
            @Override
            protected Launch doInBackgroundImp(Void... voids) throws Exception {
                Launch response = getFromDiskCache();
                // Only a disk miss reaches the network; whatever the server returns is then saved,
                // so later runs read the file instead.
                if (response == null) {
                    response = getFromServer();
                    // saveToDiskCache catches and logs its own errors, so a failed write never
                    // fails the load itself.
                    saveToDiskCache(response);
                }
                return response;
            }

            @Override
            protected void onPostExecuteImp(Launch launchResponse) {
                super.onPostExecuteImp(launchResponse);
                // Filling the static copy here lets the next getLaunchData call answer without
                // starting a task.
                LaunchService.launchResponse = launchResponse;
            }

        }.execute();
    }

    /**
     * Serializes the response with the shared ObjectMapper into a MODE_PRIVATE file, replacing any
     * earlier content; every exception is logged and none reaches the caller.
     */
    private static void saveToDiskCache(Launch response) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = MobilebankApplication.getMobilbankApplication()
                    .openFileOutput(LAUNCH_RESPONSE_FILE_NAME, Context.MODE_PRIVATE);
            ObjectMapperUtils.getObjectMapper().writeValue(fileOutputStream, response);
            fileOutputStream.flush();
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " saved to internal storage");
        } catch (Exception e) {
            Log.e(LaunchService.class.getSimpleName(), "Error saving file", e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    Log.e(LaunchService.class.getSimpleName(), "Error closing fileOutputStream", e);
                }
            }
        }

    }

    /**
     * Returns null on any failure, whether the file is missing or its JSON does not parse;
     * getLaunchData treats both as a cache miss and goes to the server.
     */
    private static Launch getFromDiskCache() {
        Launch launch = null;
        try {
            launch = ObjectMapperUtils.getObjectMapper().readValue(MobilebankApplication.getMobilbankApplication()
                    .openFileInput(LAUNCH_RESPONSE_FILE_NAME), Launch.class);
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " read from internal storage");
        } catch (Exception e) {
            Log.w(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME
                    + " could not be found in internal storage");
        }
        return launch;
    }

    /**
     * Describes the device to the server: the app locale's language code, app version, the fixed
     * platform "Android", the OS release, the screen as width "x" height (for example 1080x1920)
     * and a fixed scale of "1". Any exception propagates into the background task.
     */
    private static Launch getFromServer() throws Exception {
        LaunchParameters parameters = new LaunchParameters();
        PhoneUtils.PhoneDimensions pd = PhoneUtils.getScreenWidthAndHeight();

        parameters.setLanguage(
                MobilebankApplication.getMobilbankApplication().getLanguageLocale().locale.getLanguage());
        parameters.setAppVersion(MobilebankConfiguration.getInstance().getVersionName());
        parameters.setPlatform("Android");
        parameters.setPlatformVersion(Build.VERSION.RELEASE);
        parameters.setResolution(pd.getWidth() + "x" + pd.getHeight());
        parameters.setScale("1");

        return AbstractService.restApiPostJson("launch/launch", 1, parameters, Launch.class, false);
    }

    /**
     * Skips both the memory check and the disk file and always parses the bundled asset. The
     * listener gets success for a non-null result and error otherwise.
     */
    public static void getLaunchDataFromAssets(final IResponseListener<Launch> responseListener) {

        AsyncTask<Void, Void, Launch> task = new AsyncTask<Void, Void, Launch>() {
            @Override
            protected Launch doInBackground(Void... voids) {
                launchResponse = loadLaunchDataFromAssets();
                return launchResponse;
            }

            @Override
            protected void onPostExecute(Launch response) {
                super.onPostExecute(response);
                if (response != null) {
                    responseListener.success(response);
                } else {
                    // The response is null on this branch, so error receives null for both
                    // arguments.
                    responseListener.error(null, response);
                }
            }
        };
        // From Honeycomb on, plain execute runs tasks one after another, so the pool executor is
        // chosen there to keep this load from waiting behind other tasks; older versions lack
        // executeOnExecutor.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute();
        } else {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * On an empty asset or a parse failure, launchResponse is left as it was, so this returns the
     * previous in-memory value, possibly null, rather than null.
     */
    private static Launch loadLaunchDataFromAssets() {
        String jSon = loadJSONFromAssets();
        if (!TextUtils.isEmpty(jSon)) {
            try {
                launchResponse = ObjectMapperUtils.getObjectMapper().readValue(jSon, Launch.class);
            } catch (Exception e) {
                Log.e(LaunchService.class.getSimpleName(),
                        "Exception in getLaunchDataFromAssets try parsing file to object", e);
            }
        }
        return launchResponse;
    }

    /**
     * The asset name comes from a string resource. The buffer is sized by available(), filled by a
     * single read() and decoded as UTF-8; null is returned on IOException.
     */
    private static String loadJSONFromAssets() {
        String json = null;
        try {

            InputStream is = MobilebankApplication.getMobilbankApplication().getAssets().open(
                    "" + MobilebankApplication.getMobilbankApplication().getString(R.string.app_launchData_default_file));

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            Log.e(LaunchService.class.getSimpleName(), "IOException in loadJSONFromAssets", ex);
            return null;
        }
        return json;

    }


    private static final String IOS_SPECIFIC = "1";

    /**
     * Downloads the resource's URL with a GET into the private launch_images_filesystem folder
     * under the resource's name and returns the same Resource on success. Every failure is thrown
     * to AbstractAsync. Only the first execute argument is read.
     */
    public static AsyncTaskWrapper<Resource, Resource> loadNetworkResource(IResponseListener<Resource> responseListener, Resource resource) {
        return new AbstractAsync<Resource, Resource>(responseListener) {

            @Override
            protected Resource doInBackgroundImp(Resource... resources) throws Exception {
                DefaultHttpClient client = null;
                FileOutputStream fileOutputStream = null;
                HttpResponse response = null;
                InputStream input = null;
                HttpEntity entity = null;

                // A null resource or a blank name or URL is rejected before any connection is
                // opened.
                if (resources[0] == null || TextUtils.isEmpty(resources[0].getName()) || TextUtils.isEmpty(resources[0].getUrl())) {
                    throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
                }

                client = new DefaultHttpClient();

                HttpConnectionParams.setConnectionTimeout(client.getParams(),
                        CONNECT_TIMEOUT);
                HttpConnectionParams.setSoTimeout(client.getParams(), SO_TIMEOUT);

                try {
                    response = client.execute(new HttpGet(resources[0].getUrl()));

                    int responseCode = response.getStatusLine().getStatusCode();
                    // Only 200 is accepted; any other code, such as 404, is logged and thrown.
                    if (responseCode != HttpStatus.SC_OK) {
                        Log.w(LaunchService.class.getSimpleName(), "loadNetworkResource error " +
                                responseCode + " while retrieving file from " + resources[0].getUrl() + " " +
                                resources[0].getName());
                        throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
                    }

                    entity = response.getEntity();
                    if (entity == null) {
                        throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
                    }

                    input = entity.getContent();

                    byte buffer[] = new byte[4096];
                    int length;
                    // getDir creates the folder if it does not exist yet.
                    File folder = MobilebankApplication.getMobilbankApplication().getDir("launch_images_filesystem", Context.MODE_PRIVATE);
                    File imgFile = new File(folder, resources[0].getName());
                    // A name such as "../x.png" resolves outside the folder and is rejected before
                    // any file is opened.
                    if (!isInsideFolder(folder, imgFile)) {
                        throw new Exception(LaunchService.class.getSimpleName() + ", Resource not found");
                    }
                    // An existing file with the same name is overwritten.
                    fileOutputStream = new FileOutputStream(imgFile);

                    // Copies in 4096-byte chunks until read returns -1 at end of stream.
                    while ((length = input.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, length);
                    }

                    if(resources[0] != null){
                        Log.i(LaunchService.class.getSimpleName(), "Downloaded image and written to disk: " + resources[0].getName());
                    }

                } finally {
                    //Close them all
                    if (input != null) {
                        input.close();
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    if (entity != null) {
                        // consumeContent runs after both streams are closed and releases what the
                        // entity still holds of the response.
                        entity.consumeContent();
                    }
                }

                return resources[0];
            }
        }.execute(resource);
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. The trailing separator
     * keeps a sibling such as "launch_images_filesystem2/a" from matching the prefix
     * "launch_images_filesystem".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }


    /**
     * True only for a non-empty array in the in-memory copy; the disk file is not consulted.
     */
    public static boolean isWhatsNewPagesAvailable() {
        return launchResponse != null && launchResponse.getWhatsNewPageList() != null && launchResponse.getWhatsNewPageList().length > 0;
    }

    public static boolean isWelcomePagesAvailable() {
        return launchResponse != null && launchResponse.getWelcomePageList() != null && launchResponse.getWelcomePageList().length > 0;
    }

    public static boolean launchDataAvailable() {
        return launchResponse != null;
    }

    /**
     * Clears the in-memory copy and deletes the file, so the next getLaunchData goes to the
     * server. deleteFile returns false when there is no file, so the log line appears only after
     * an actual removal.
     */
    public static void resetLaunchData() {
        launchResponse = null;
        if (MobilebankApplication.getMobilbankApplication().deleteFile(LaunchService.LAUNCH_RESPONSE_FILE_NAME)) {
            Log.i(LaunchService.class.getSimpleName(), LAUNCH_RESPONSE_FILE_NAME + " removed from internal storage");
        }
    }
}
