/*
 * Manages launch images stored in the application's private launch_images_filesystem directory: it
 * checks whether a named file exists there and deletes files whose names no given LaunchPage
 * resource uses. The directory is the same one that AbstractLaunchActivity decodes non-asset
 * images from, and Location tells readers whether an image comes from there or from assets.
 */
package dk.daldelia.android.login.launch;

import android.content.Context;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.launch.model.LaunchPage;

import java.io.File;
import java.util.List;

/**
 * Handles launch images cached on disk
 */
public class LaunchCacheManager {

    public static final String LAUNCH_IMAGES_FILESYSTEM = "launch_images_filesystem";

    public enum Location {
        ASSET, DISK
    }

    /**
     * getDir creates the directory if needed, so this returns false for a missing file, not an
     * error.
     */
    static boolean fileExistInFileSystem(String fileName) {
        File imagePath = MobilebankApplication.getMobilbankApplication().getDir(LAUNCH_IMAGES_FILESYSTEM,
                Context.MODE_PRIVATE);
        File imageFile = new File(imagePath, fileName);
        return imageFile.exists();
    }

    public static void deleteUnreferencedImages(List<LaunchPage> imageUrlList) {

        // Delete all unreferenced images
        File imagePath = MobilebankApplication.getMobilbankApplication().getDir(LAUNCH_IMAGES_FILESYSTEM,
                Context.MODE_PRIVATE);

        File[] imageFiles = imagePath.listFiles();

        // listFiles returns null when the directory cannot be listed, and then nothing is deleted.
        if (imageFiles == null)
            return;

        // Every file in the directory is checked, so an empty page list deletes all cached images.
        for (File file : imageFiles) {

            if (!listContainsImage(imageUrlList, file.getName())) {
                deleteFileInFileSystem(file);
            }
        }

    }

    private static boolean listContainsImage(List<LaunchPage> imageUrlList, String fileName) {
        for (LaunchPage launchPage : imageUrlList) {
            // Names are compared ignoring case, so a page naming IMG.png keeps a file named
            // img.png.
            if (launchPage.getResource().getName().equalsIgnoreCase(fileName)) {
                return true;
            }
        }
        return false;
    }

    private static void deleteFileInFileSystem(File imageFile) {
        // The result of delete is ignored, so a file that cannot be removed simply stays.
        if (imageFile != null && imageFile.exists())
            imageFile.delete();
    }


}
