/*
 * Static helpers that show short or long Snackbars built from text or string resources. The
 * WithAction variants add an action that starts the given Intent from the clicked view's context,
 * with its text in the secondary text color. Every variant ends in showSnackbar, which raises the
 * text view's line limit to five before showing the bar.
 */
package dk.daldelia.android;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import dk.daldelia.android.util.ColorUtils;

public class DefaultSnackbar {

    /**
     * The message overloads differ only in duration and in whether the text is a CharSequence or a
     * string resource id.
     */
    public static void showShortSnackbar(final View view, final CharSequence message) {
        showSnackbar(Snackbar.make(view, message, Snackbar.LENGTH_SHORT));
    }

    public static void showShortSnackbar(final View view, final int messageResId) {
        showSnackbar(Snackbar.make(view, messageResId, Snackbar.LENGTH_SHORT));
    }

    public static void showLongSnackbar(final View view, final CharSequence message) {
        showSnackbar(Snackbar.make(view, message, Snackbar.LENGTH_LONG));
    }

    public static void showLongSnackbar(final View view, final int messageResId) {
        showSnackbar(Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG));
    }

    /**
     * The Intent is started from the action view's context, so it must be startable from that
     * context.
     */
    public static void showShortSnackbarWithAction(final View view, final CharSequence message, final CharSequence actionMessage, final Intent intent) {
        showSnackbar(Snackbar.make(view, message, Snackbar.LENGTH_SHORT)
                .setAction(actionMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);

                    }
                }).setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext())));
    }

    public static void showShortSnackbarWithAction(final View view, final int messageResId, final int actionMessageResId, final Intent intent) {
        showSnackbar(Snackbar.make(view, messageResId, Snackbar.LENGTH_SHORT)
                .setAction(actionMessageResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);
                    }
                }).setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext())));
    }

    public static void showLongSnackbarWithAction(final View view, final CharSequence message, final CharSequence actionMessage, final Intent intent) {
        showSnackbar(Snackbar.make(view, message, Snackbar.LENGTH_LONG)
                .setAction(actionMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);

                    }
                }).setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext())));
    }

    public static void showLongSnackbarWithAction(final View view, final int messageResId, final int actionMessageResId, final Intent intent) {
        showSnackbar(Snackbar.make(view, messageResId, Snackbar.LENGTH_LONG)
                .setAction(actionMessageResId, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.getContext().startActivity(intent);


                    }
                }).setActionTextColor(ColorUtils.getSecondaryTextColor(view.getContext())));
    }

    /**
     * The bar's view is cast to SnackbarLayout to reach the Material snackbar text view; text
     * longer than five lines is still cut at five.
     */
    private static void showSnackbar(final Snackbar snackbar) {
        // set MaxLines to show all text in snackbar and not clip
        TextView snackbarTextView = ((Snackbar.SnackbarLayout)snackbar.getView()).findViewById(com.google.android.material.R.id.snackbar_text);
        snackbarTextView.setMaxLines(5);
        snackbar.show();
    }
}
