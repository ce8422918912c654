/*
 * Downloads an image over HTTP from the data object's string form, decodes it and may shrink it to
 * a target size. The constructor turns on the image cache, processBitmap does the fetch, and
 * bitmapAndDefaultAreNull is left as a no-op. Instances come only from the two static factories,
 * which take one size, in dp or in pixels, and use it for both target width and height.
 */
package dk.daldelia.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class WebImageLoaderWithCache extends ImageLoader {
    final int imageWidth;
    final int imageHeight;

    /**
     * Both values are in milliseconds: five seconds to connect and five seconds of socket silence
     * while reading.
     */
    private static final int SO_TIMEOUT = 5000;
    private static final int CONNECT_TIMEOUT = 5000;

    private WebImageLoaderWithCache(Context context, int width, int height) {
        super(context);
        addImageCache();
        this.imageWidth = width;
        this.imageHeight = height;
    }

    /**
     * Empty override, so this loader does nothing to the view in that case.
     */
    @Override
    protected void bitmapAndDefaultAreNull(ImageView imageView) {
    }

    @Override
    protected Bitmap processBitmap(Object data) {

        // A new client is built for every download, so the timeouts below are set per request.
        final HttpClient client = new DefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(client.getParams(), SO_TIMEOUT);

        final HttpGet getRequest = new HttpGet(data.toString());
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 is logged and yields null instead of a bitmap.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + data.toString());
                return null;
            }

            final HttpEntity entity = response.getEntity();
            if (entity != null) {
                InputStream inputStream = null;
                try {
                    inputStream = entity.getContent();

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                    // Scaling happens only when both target sides are positive; otherwise the
                    // decoded bitmap is returned at its own size.
                    if ((imageWidth > 0) && (imageHeight > 0)) {
                        int scaledImageHeight = 0;
                        int scaledImageWidth = 0;
                        // The longer side is fitted to the target and the other follows the same
                        // ratio. With a 96 px target, a 400×800 bitmap gives ratio 0.12 and
                        // becomes 48×96, while an 800×400 bitmap takes the width branch and
                        // becomes 96×48; a square bitmap also takes the width branch.
                        if ((bitmap.getHeight() > bitmap.getWidth()) && (imageHeight > 0)) {
                            float scale_ratio = ((float) imageHeight) / (float) bitmap.getHeight();
                            scaledImageHeight = imageHeight;
                            scaledImageWidth = (int) (bitmap.getWidth() * scale_ratio);
                        } else if (imageWidth > 0) {
                            float scale_ratio = ((float) imageWidth) / ((float) bitmap.getWidth());
                            scaledImageHeight = (int) (bitmap.getHeight() * scale_ratio);
                            scaledImageWidth = imageWidth;
                        }

                        if (scaledImageWidth > 0 && scaledImageHeight > 0) {
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, scaledImageWidth, scaledImageHeight, false);
                            return scaledBitmap;
                        }
                    }
                    return bitmap;

                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    // The entity is released after the stream is closed, whether decoding returned
                    // or threw.
                    entity.consumeContent();
                }
            }
        } catch (Exception e) {
            // On any failure the request is aborted, the error is logged and null is returned
            // below.
            getRequest.abort();
            Log.e("ImageDownloader", "Something went wrong while retrieving bitmap from " + data.toString() + e.toString());
        }
        return null;
    }

    public static WebImageLoaderWithCache createScaleFromDpiImageLoader(Context context, int imageSize) {
        int scaleSizeInPixel = convertDpToPixel(context.getResources(), imageSize);
        return new WebImageLoaderWithCache(context, scaleSizeInPixel, scaleSizeInPixel);
    }

    public static WebImageLoaderWithCache createScaleFromPxImageLoader(Context context, int imageSize) {
        // The given pixel size is used for both sides.
        return new WebImageLoaderWithCache(context, imageSize, imageSize);
    }

    private static int convertDpToPixel(Resources r, float dp) {
        DisplayMetrics metrics = r.getDisplayMetrics();
        // The baseline density is 160 dpi, so 48 dp at 320 dpi gives 96 px; any fraction is cut
        // off.
        float px = dp * (metrics.densityDpi / 160f);
        return (int) px;
    }
}
