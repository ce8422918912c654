/*
 * Shows a bitmap cropped to a circle and ringed by a stroke, either a default icon or a contact
 * photo. The default comes from an attribute or a bundled raw resource and is drawn shrunk by a
 * scale factor, while a contact photo fills the circle. Photos are looked up by Uri or phone
 * number: a shared background handler thread runs the lookup and a shared image loader decodes the
 * contact photo, and when nothing is found the loader resets the requesting view to its default.
 * post is overridden so work handed in while the view is detached waits until it is attached
 * again.
 */
package dk.daldelia.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import dk.daldelia.android.R;
import dk.daldelia.android.util.ImageLoaderV2;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CircleView extends AppCompatImageView {
    private static final int DEFAULT_CIRCLEVIEW_DRAWABLE_ID = R.raw.icon_snapcash_flow;
    private static final float DEFAULT_CIRCLEVIEW_SCALE = 0.7f;
    private static final float DEFAULT_CIRCLEVIEW_STROKE_WIDTH = 3;
    private static final float DEFAULT_CIRCLEVIEW_KISS_FACTOR = 2.5f;

    private Paint paint = new Paint();
    private final int maginToStroke = 1;
    private float marginCircle;

    /**
     * Rebuilt whenever the source bitmap or the size changes; onDraw paints the circle's interior
     * with it.
     */
    private BitmapShader shader;
    private Bitmap defaultBitmap;
    /**
     * Null means the default bitmap is shown; it also decides between scaleFactor and full size.
     */
    private Bitmap contactBitmap;
    private final Paint paintBitmap = new Paint();

    private float scaleFactor;

    /**
     * Static, so one loader and one lookup thread serve every CircleView in the process; the first
     * view constructed creates them.
     */
    private static ImageLoaderV2 imageLoader;
    private String currentId;

    private static Handler handler;

    /**
     * Runnables posted while detached, replayed in order on attach.
     */
    private List<Runnable> postQueue = new ArrayList<>();
    private boolean attached;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.circleViewStyle);
        if (isInEditMode()) {

        }
    }

    public CircleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final float density = getResources().getDisplayMetrics().density;

        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleView, defStyle, 0);

        // The cast expects a bitmap drawable from the attribute; without one the bundled raw
        // resource is decoded instead.
        final BitmapDrawable drawable = (BitmapDrawable) typedArray.getDrawable(R.styleable.CircleView_src_id);
        if (drawable != null) {
            defaultBitmap = drawable.getBitmap();
        }
        if (defaultBitmap == null) {
            defaultBitmap = BitmapFactory.decodeResource(getResources(), DEFAULT_CIRCLEVIEW_DRAWABLE_ID);
        }

        scaleFactor = typedArray.getFloat(R.styleable.CircleView_scale, DEFAULT_CIRCLEVIEW_SCALE);

        final int colorIdBase = typedArray.getInt(R.styleable.CircleView_stroke_color, getResources().getColor(R.color.textColorPrimary));
        final float strokeWidth = typedArray.getDimension(R.styleable.CircleView_stroke_width, DEFAULT_CIRCLEVIEW_STROKE_WIDTH * density);

        paintBitmap.setAntiAlias(true);
        paint.setColor(colorIdBase);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);

        typedArray.recycle();

        marginCircle = strokeWidth / 2 + (DEFAULT_CIRCLEVIEW_KISS_FACTOR * density);

        // Before layout the width is 0, so the shader wraps the unscaled bitmap until
        // onSizeChanged rebuilds it.
        updateRoundedImageShader();
        setupImageLoader();
    }

    private void updateRoundedImageShader() {
        final Bitmap clippedBitmap = clipBitmap(getBitmap());
        shader = new BitmapShader(clippedBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paintBitmap.setShader(shader);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        // Fill and ring share centre and radius so the ring sits on the image edge; the radius is
        // half the height less the margin and 1 px.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 2f - marginCircle - 1, paintBitmap);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getHeight() / 2f - marginCircle - 1, paint);
    }

    /**
     * Draws the bitmap into a view-sized canvas, scaled by getScaleFactor and inset by a margin
     * computed from the width for both x and y. Example: width 200 and factor 0.7 give (int)(200 *
     * 0.3) / 2 = 30, so a 140 px wide image sits 30 px from the top and left. A width of 0 returns
     * the input unchanged.
     */
    private Bitmap clipBitmap(final Bitmap bitmapToScale) {
        if (getWidth() > 0) {
            final int scaleMargin = (int) (getWidth() * (1 - getScaleFactor())) / 2;
            final Bitmap output = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);
            final Paint paint = new Paint();
            paint.setAntiAlias(true);
            final Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmapToScale, (int) (getWidth() * getScaleFactor()), (int) (getHeight() * getScaleFactor()), false);
            canvas.drawBitmap(scaledBitmap, scaleMargin, scaleMargin, paint);
            return output;
        } else {
            return bitmapToScale;
        }
    }

    private float getScaleFactor() {
        return contactBitmap == null ? scaleFactor : 1f;
    }

    public void reset() {
        contactBitmap = null;
        updateRoundedImageShader();
        invalidate();
    }

    /**
     * Treats any bitmap set here as the contact photo; passing null brings back the default.
     */
    @Override
    public void setImageBitmap(final Bitmap bm) {
        contactBitmap = bm;
        updateRoundedImageShader();
        invalidate();
    }

    private Bitmap getBitmap() {
        return contactBitmap == null ? defaultBitmap : contactBitmap;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRoundedImageShader();
    }

    private void setupImageLoader() {
        // The HandlerThread is started once and kept; its looper runs contact lookups off the UI
        // thread.
        if (handler == null) {
            final HandlerThread handlerThread = new HandlerThread("ContactLookupThread");
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }

        if (imageLoader == null) {
            // Built with the first view's context, which processBitmap also uses for its content
            // resolver.
            imageLoader = new ImageLoaderV2(getContext()) {
                @Override
                protected Bitmap processBitmap(final Object data) {
                    // Only Uri data is decoded; a null result from fetchContactLookupUri ends here
                    // with no bitmap.
                    if (data == null || !(data instanceof Uri)) {
                        return null;
                    }
                    final Uri uri = (Uri) data;
                    // Passing true asks for the high resolution photo where one exists; a null
                    // stream means the contact has no photo.
                    final InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(CircleView.this.getContext()
                                    .getContentResolver(),
                            uri,
                            true);
                    if (inputStream == null) {
                        return null;
                    }
                    try {
                        return BitmapFactory.decodeStream(inputStream);
                    } finally {
                        // A failure on close is ignored, since decoding has already finished or
                        // failed.
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }

                @Override
                protected void bitmapAndDefaultAreNull(final ImageView imageView) {
                    // The view whose lookup found nothing is reset, not the view that made the
                    // shared loader. Routed through post so reset runs on the UI thread; while
                    // detached it is queued until attach.
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            ((CircleView) imageView).reset();
                        }
                    });
                }
            };
            // Photos appear at once, without a fade.
            imageLoader.setImageFadeIn(false);
        }
    }

    /**
     * Clears the shown image if the id differs, then loads on the lookup thread; a null Uri
     * reaches processBitmap as null.
     */
    public void loadImage(final Uri receiverUri) {
        testAndClear(receiverUri == null ? null : receiverUri.toString());
        setupImageLoader();
        handler.post(new Runnable() {
            @Override
            public void run() {
                imageLoader.loadImage(receiverUri, CircleView.this, true);
            }
        });
    }

    /**
     * The same id twice in a row keeps the shown image; a new or null id clears it first. The id
     * is stored either way.
     */
    private void testAndClear(final String phoneNumber) {
        setupImageLoader();
        if (phoneNumber == null || !phoneNumber.equals(currentId)) {
            imageLoader.clearImage(this);
        }
        currentId = phoneNumber;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Replays queued runnables through the real post now that the view is attached; removing
        // each as it goes means it runs only once.
        attached = true;
        final Iterator<Runnable> iterator = postQueue.iterator();
        while (iterator.hasNext()) {
            super.post(iterator.next());
            iterator.remove();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    /**
     * While detached it queues and returns true, so callers see the same result as a successful
     * post.
     */
    @Override
    public boolean post(final Runnable action) {
        if (attached) {
            return super.post(action);
        } else {
            postQueue.add(action);
            return true;
        }
    }

    public void loadImageFromPhoneNumber(final String phoneNumber) {
        testAndClear(phoneNumber);
        // A null or empty number only clears the image.
        if (!TextUtils.isEmpty(phoneNumber)) {
            setupImageLoader();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // fetchContactLookupUri runs here, on the lookup thread, because it queries
                    // the contacts provider.
                    imageLoader.loadImage(fetchContactLookupUri(phoneNumber), CircleView.this, true);
                }
            });
        }
    }

    /**
     * Resolves a phone number to a contact lookup Uri. With several matching rows the last row's
     * id and key win; no rows or a null cursor gives null.
     */
    private Uri fetchContactLookupUri(final String phoneNumber) {
        final Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        final Cursor cursor = getContext().getContentResolver().query(uri, new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME,
                ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.LOOKUP_KEY
        }, null, null, null);
        String lookupKey = null;
        Long id = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.LOOKUP_KEY));
                id = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
            }
            cursor.close();
        }

        if (id != null && lookupKey != null) {
            return ContactsContract.Contacts.getLookupUri(id, lookupKey);
        } else {
            return null;
        }
    }
}
