/*
 * A themed image view showing the single fingerprint drawable set in the constructor; each animate
 * method recolours or moves it. Success only tints, while warning and error also tint and run a
 * short horizontal shake. animateClear cancels a running fade-in and restores tint, alpha and
 * offset, so it suits resetting the icon before a new scan.
 */
package dk.daldelia.android;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * Fingerprint icon that shows the state of a fingerprint scan: fades in when the sensor listens,
 * turns green on success and shakes in orange (help) or red (failure).
 */
public class FingerprintImageView extends AppCompatImageView {

    public FingerprintImageView(Context context) {
        this(context, null);
    }

    public FingerprintImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setImageResource(R.drawable.ic_fingerprint);
    }

    public void animateShow() {
        clearColorFilter();
        // Starting from fully transparent makes the fade visible even when the icon was already
        // shown.
        setAlpha(0f);
        animate().alpha(1f).start();
    }

    public void animateClear() {
        animate().cancel();
        clearColorFilter();
        setAlpha(1f);
        setTranslationX(0f);
    }

    public void animateSuccess() {
        setColorFilter(ContextCompat.getColor(getContext(), R.color.fingerprintSuccess));
    }

    public void animateWarning() {
        setColorFilter(ContextCompat.getColor(getContext(), R.color.fingerprintWarning));
        shake();
    }

    public void animateError() {
        setColorFilter(ContextCompat.getColor(getContext(), R.color.fingerprintError));
        shake();
    }

    private void shake() {
        // Amplitude is 8 dp in pixels, e.g. 16 px at density 2.0; the icon swings right, left,
        // right, left and back to 0 over 400 ms, so it ends where it started.
        float distance = getResources().getDisplayMetrics().density * 8;
        ObjectAnimator.ofFloat(this, "translationX", 0, distance, -distance, distance, -distance, 0).setDuration(400).start();
    }
}
