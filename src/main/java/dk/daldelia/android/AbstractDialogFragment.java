/*
 * Base dialog fragment that shows or hides a progress view inside its own dialog, and applies
 * themed dialog styling every time it starts. It also makes the dialog non-cancelable on each
 * start and keeps a running flag that subclasses set and query. The host activity is cast to
 * AbstractTaskActivity, so it must be one, and the application accessor reaches through that
 * activity.
 */
package dk.daldelia.android;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.util.PhoneUtils;

public abstract class AbstractDialogFragment extends DialogFragment implements ActivityProvider {

	/**
	 * Changed only through running() and stopped(); false until a subclass calls running().
	 */
	private boolean running;

	protected MobilebankApplication getMobilbankApplication() {
		if (getTaskActivity() != null)
			return getTaskActivity().getMobilbankApplication();

		return null;
	}

	protected void showProgressIndicator() {
		// getDialog() must be non-null, so call this only while the dialog exists; a layout
		// without the progress view is skipped without error.
		View view = getDialog().findViewById(R.id.progressBarCircle);
		if (view != null) {
			if (view.getVisibility() != View.VISIBLE)
				view.setVisibility(View.VISIBLE);
		}
	}

	protected void hideProgressIndicator() {
		View view = getDialog().findViewById(R.id.progressBarCircle);
		if (view != null) {
			if (view.getVisibility() == View.VISIBLE)
				view.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		PhoneUtils.useThemedDialogs(getDialog());

		setCancelable(false);    // Cancel disabled
	}

	@Override
	public AbstractTaskActivity getTaskActivity() {
		// The cast throws ClassCastException if the host is not an AbstractTaskActivity, and the
		// result is null before attach.
		return (AbstractTaskActivity) getActivity();
	}

	protected void running() {
		this.running = true;
	}

	protected void stopped() {
		this.running = false;
	}

	protected boolean isRunning() {
		return running;
	}

}
