package dk.daldelia.android;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Toast helpers that center the text. The show methods use the application context, so they need
 * no activity.
 */
public class DefaultToast extends Toast {

    /**
     * Construct an empty Toast object.  You must call {@link #setView} before you
     * can call {@link #show}.
     *
     * @param context The context to use.  Usually your {@link Application}
     *                or {@link Activity} object.
     */
    public DefaultToast(Context context) {
        super(context);
    }

    /**
     * Make a standard toast that just contains a text view.
     *
     * @param context The context to use.  Usually your {@link Application}
     *                or {@link Activity} object.
     * @param text    The text to show.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
     */
    public static Toast createText(Context context, CharSequence text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        setCenter(toast);
        return toast;
    }

    /**
     * Make a standard toast that just contains a text view with text from a
     * resource.
     *
     * @param context  The context to use.  Usually your {@link Application}
     *                 or {@link Activity} object.
     * @param resId    The resource id of the string resource to use.  Can be formatted text.
     * @param duration How long to display the message.  Either {@link #LENGTH_SHORT} or {@link #LENGTH_LONG}
     * @throws Resources.NotFoundException if the resource can't be found.
     */
    public static Toast createText(Context context, @StringRes int resId, int duration) {
        Toast toast = Toast.makeText(context, resId, duration);
        setCenter(toast);
        return toast;
    }

    public static void showLongToast(@StringRes int resIds) {
        showToast(resIds, Toast.LENGTH_LONG);
    }

    public static void showShortToast(@StringRes int resIds) {
        showToast(resIds, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(CharSequence resIds) {
        showToast(resIds, Toast.LENGTH_LONG);
    }

    public static void showShortToast(CharSequence resIds) {
        showToast(resIds, Toast.LENGTH_SHORT);
    }

    private static void showToast(@StringRes int resIds, int duration) {
        // Uses the application context so toasts can be shown from places that hold no activity.
        Toast toast = Toast.makeText(MobilebankApplication.getMobilbankApplication(), resIds, duration);
        setCenter(toast);
        toast.show();
    }

    private static void showToast(CharSequence resIds, int duration) {
        Toast toast = Toast.makeText(MobilebankApplication.getMobilbankApplication(), resIds, duration);
        setCenter(toast);
        toast.show();
    }

    private static void setCenter(Toast toast) {
        // Centering applies only to the default single-TextView layout; custom or missing views
        // are left unchanged.
        if (toast.getView() instanceof ViewGroup) { // Toasts contains a view group.
            ViewGroup vg = (ViewGroup) toast.getView();
            if (vg.getChildCount() == 1 && vg.getChildAt(0) instanceof TextView) { // It is a text view.
                TextView tv = (TextView) vg.getChildAt(0);
                tv.setGravity(Gravity.CENTER);
            }
        }
    }
}
