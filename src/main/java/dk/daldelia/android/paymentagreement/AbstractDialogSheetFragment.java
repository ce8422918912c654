/*
 * Base for bottom-sheet dialog fragments that show or hide a progress spinner inside their dialog
 * and keep a simple running flag that subclasses set with running() and stopped() and read with
 * isRunning(). On every start it applies the themed dialog styling and makes the sheet
 * non-cancelable. It also returns the host activity as the task activity.
 */
package dk.daldelia.android.paymentagreement;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.util.PhoneUtils;

public abstract class AbstractDialogSheetFragment extends BottomSheetDialogFragment
        implements ActivityProvider {
    private boolean mRunning;

    protected void showProgressIndicator() {
        // Before the dialog exists, or when its layout has no progressBarCircle view, both toggles
        // do nothing.
        if (getDialog() != null) {
            View view = getDialog().findViewById(R.id.progressBarCircle);
            if (view != null && view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    }

    protected void hideProgressIndicator() {
        if (getDialog() != null) {
            View view = getDialog().findViewById(R.id.progressBarCircle);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // INVISIBLE rather than GONE keeps the spinner's space in the layout, so hiding it
                // does not shift the surrounding views.
                view.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        PhoneUtils.useThemedDialogs(getDialog());
        // This is set on each start, so back presses and outside touches cannot dismiss the sheet
        // by default.
        setCancelable(false);
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        // The cast throws ClassCastException if the host activity is not an AbstractTaskActivity.
        return (AbstractTaskActivity) getActivity();
    }

    protected void running() {
        mRunning = true;
    }

    protected void stopped() {
        mRunning = false;
    }

    protected boolean isRunning() {
        return mRunning;
    }
}
