package dk.daldelia.android.messagethread;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Lets the user pick a file or take a photo for an attachment. Both answers come back to the
 * activity with REQUEST_CODE_GET_OR_CAPTURE: a picked file carries its Uri as data, a photo has
 * no data and is found at getCurrentImageUri().
 */
public class GetOrCaptureUtil {
    public static final int REQUEST_CODE_GET_OR_CAPTURE = 4300;

    private File mCurrentImageFile;
    private Uri mCurrentImageUri;

    /**
     * @param mimeTypes the types the bank accepts, or null for any file
     * @param allowCapture whether the camera is offered beside the file pickers
     */
    public void openMediaSelector(Activity activity, String[] mimeTypes, boolean allowCapture) {
        final Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
        getContent.addCategory(Intent.CATEGORY_OPENABLE);
        getContent.setType("*/*");
        if (mimeTypes != null && mimeTypes.length > 0) {
            getContent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        final Intent chooser = Intent.createChooser(getContent, null);
        if (allowCapture) {
            final File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            mCurrentImageFile = new File(dir, "IMG_" + System.currentTimeMillis() + ".jpg");
            mCurrentImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", mCurrentImageFile);
            final Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, mCurrentImageUri);
            capture.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{capture});
        }
        activity.startActivityForResult(chooser, REQUEST_CODE_GET_OR_CAPTURE);
    }

    /**
     * Tells the media scanner about the photo just taken so it shows in the gallery.
     */
    public void addPictureToGallery(Activity activity) {
        if (mCurrentImageFile != null) {
            final Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(mCurrentImageFile));
            activity.sendBroadcast(scan);
        }
    }

    public Uri getCurrentImageUri() {
        return mCurrentImageUri;
    }
}
