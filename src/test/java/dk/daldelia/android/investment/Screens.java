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

import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import dk.daldelia.android.payment.giro.GiroTest;
import dk.daldelia.bankserver.Bank;
import dk.daldelia.mobilebank.AppStartTest;

/** Opens the investment screens as the app opens them and waits for what the user should read on them. */
public final class Screens {

    private Screens() {
    }

    /**
     * Every screen open() builds stays here until closeAll, which is the only place that clears
     * it; the list is static, so a test that skips closeAll leaves its screens to the next.
     */
    private static final List<ActivityController<? extends Activity>> OPENED = new ArrayList<>();

    /** Starts the activity an intent of the app names. */
    public static Activity open(final Intent intent) throws ClassNotFoundException {
        // The intent must name a component; an implicit intent has none and fails here. setup()
        // takes the screen through create, start and resume, so it is showing when returned.
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        OPENED.add(screen);
        return screen.get();
    }

    /** Leaves the opened screens as the user leaving the app does, so that their refresh timers stop before the next test. */
    public static void closeAll() {
        for (final ActivityController<? extends Activity> screen : OPENED) {
            try {
                // Same order as the user leaving: pause, then stop, then destroy. A screen the app
                // already finished throws, and is skipped so the others still close.
                screen.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // finished by the app itself
            }
        }
        // Cleared so the next test does not drive this test's screens through their lifecycle
        // again.
        OPENED.clear();
    }

    /** Runs the main looper until the screen shows all the texts, for at most thirty seconds; returns what it shows. */
    public static List<String> await(final Activity screen, final String... expected) throws InterruptedException {
        // The deadline is wall-clock time, because idling the looper does not move the system
        // clock on by itself.
        final long end = System.currentTimeMillis() + 30_000;
        List<String> texts = AppStartTest.texts(screen);
        // On timeout this returns what is shown without failing; the caller's assertion reports
        // the gap.
        while (!texts.containsAll(Arrays.asList(expected)) && System.currentTimeMillis() < end) {
            // The pause gives work running off the main thread time to post its results before
            // idle() runs them.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            texts = AppStartTest.texts(screen);
        }
        // Printed so a failed assertion can be read against what the screen actually showed.
        System.out.println(screen.getClass().getSimpleName() + ": " + texts);
        return texts;
    }

    /** Taps the shown row or button that holds the text, as the user would; returns the app's activity the tap starts, if any. */
    public static Activity click(final Activity screen, final String text) throws ClassNotFoundException {
        final View found = find(screen.getWindow().getDecorView(), text);
        if (found == null) {
            throw new AssertionError(screen.getClass().getSimpleName() + " shows no \"" + text + "\"");
        }
        View view = found;
        // Climbs from the matched text to the nearest ancestor with a click listener. At the root
        // the parent is no longer a View, and whatever was reached is clicked.
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            final ViewParent parent = view.getParent();
            // A row inside an AdapterView has no listener of its own; the list dispatches the tap
            // with the row's position and id.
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

    /**
     * Runs the tap's work, then opens the next started activity only if its intent names a
     * component.
     */
    private static Activity next(final Activity screen) throws ClassNotFoundException {
        shadowOf(Looper.getMainLooper()).idle();
        final Intent next = shadowOf(screen).peekNextStartedActivity();
        // peek leaves an implicit intent, such as a browser view, queued, so the caller can still
        // take it with getNextStartedActivity; null is returned then.
        return next == null || next.getComponent() == null ? null : open(shadowOf(screen).getNextStartedActivity());
    }

    /**
     * Depth-first, so the first match in child order wins; texts are compared trimmed and exactly.
     */
    private static View find(final View view, final String text) {
        // A hidden or gone view and its whole subtree are skipped, so text the user cannot see is
        // never tapped.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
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

    /** Runs the main looper until a dialog that shows the text is open, for at most thirty seconds. */
    public static Dialog awaitDialog(final String expected) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        // Checks before sleeping, so a dialog that is already open returns at once.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            // Only the latest dialog is looked at; an older one still showing behind it is never
            // found.
            if (dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), expected) != null) {
                return dialog;
            }
            Thread.sleep(20);
        }
        // The failure lists the latest dialog's texts and the latest toast, since the app may have
        // answered with either.
        final Dialog latest = ShadowDialog.getLatestDialog();
        final List<String> shown = new java.util.ArrayList<>();
        if (latest != null && latest.isShowing()) {
            collect(latest.getWindow().getDecorView(), shown);
        }
        throw new AssertionError("No dialog shows \"" + expected + "\"; shown: " + shown + ", toast: "
                + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    /**
     * Gathers untrimmed texts of every TextView, whether shown or not, for the failure message
     * only.
     */
    private static void collect(final View view, final List<String> texts) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Taps the dialog's positive button. */
    public static void confirm(final Dialog dialog) {
        // Any other Dialog type fails the cast to the platform AlertDialog.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Runs the work the button posts, so its effect is visible when this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Places the order of a trade screen, confirms it and signs it with PIN and the SMS code the bank sent. */
    public static void placeAndSign(final Activity trade, final Bank bank) throws InterruptedException {
        ((Toolbar) trade.findViewById(R.id.bottomToolbar)).getMenu().performIdentifierAction(R.id.action_placeOrder, 0);
        // Order matters: the confirmation dialog appears only after placing, and signing only
        // after confirming.
        confirm(awaitDialog("Confirm order"));
        GiroTest.sign(bank);
        // The trade screen finishes once the signed order is accepted.
        await(trade::isFinishing);
    }

    /** Runs the main looper until the condition holds, for at most thirty seconds. */
    public static void await(final BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            // Unlike the text await, this one fails on timeout, since a false condition has
            // nothing to return.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Waited thirty seconds in vain");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
