package dk.daldelia.android.investment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dk.daldelia.mobilebank.AppStartTest;

/** Opens the investment screens as the app opens them and waits for what the user should read on them. */
public final class Screens {

    private Screens() {
    }

    /** Starts the activity an intent of the app names. */
    public static Activity open(final Intent intent) throws ClassNotFoundException {
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    /** Runs the main looper until the screen shows all the texts, for at most ten seconds; returns what it shows. */
    public static List<String> await(final Activity screen, final String... expected) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        List<String> texts = AppStartTest.texts(screen);
        while (!texts.containsAll(Arrays.asList(expected)) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            texts = AppStartTest.texts(screen);
        }
        System.out.println(screen.getClass().getSimpleName() + ": " + texts);
        return texts;
    }

    /** Taps the shown row or button that holds the text, as the user would; returns the activity the tap starts, if any. */
    public static Activity click(final Activity screen, final String text) throws ClassNotFoundException {
        final View found = find(screen.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError(screen.getClass().getSimpleName() + " shows no \"" + text + "\"");
        }
        View view = found;
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            final ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                final AdapterView<?> list = (AdapterView<?>) parent;
                final int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                return next(screen);
            }
            view = (View) parent;
        }
        view.performClick();
        return next(screen);
    }

    private static Activity next(final Activity screen) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : open(next);
    }

    private static View find(final View view, final String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until a dialog that shows the text is open, for at most ten seconds. */
    public static Dialog awaitDialog(final String expected) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), expected) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No dialog shows \"" + expected + "\"");
    }

    /** Taps the dialog's positive button. */
    public static void confirm(final Dialog dialog) {
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited ten seconds in vain");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
