/*
 * Base for signing dialogs that requires its host activity to implement SigningListener and keeps
 * that activity as the listener on attach. A user cancel of the dialog is passed on as
 * otpCancelled. setEnabled stores a flag in the arguments bundle, and a cancelable flag defaulting
 * to true is kept for subclasses.
 */
package dk.daldelia.android;

import android.app.Activity;
import android.content.DialogInterface;

public abstract class AbstractSigningFragment extends AbstractDialogFragment {
	public static final int OTP_DISMISS_CODE  = 18;
	/**
	 * Key into the arguments bundle that setEnabled writes.
	 */
	static final String DATA_IS_ENABLED = OtpFragmentDialog.class.getName() + ".DATA_IS_ENABLED";
	private boolean cancable = true;

	/**
	 * Signing Listener Interface
	 * 
	 */
	public interface SigningListener
	{ 
		/**
		 * Called when the user has submitted the OTP
		 * @param pin PIN code
		 * @param smsCode SMS code
		 * @param dismissCode dismiss code
		 */
		public void otpSubmitted(String pin, String smsCode, int dismissCode);
		public void otpSubmitted();

		public void otpCancelled();

		void requestOtp();
	}

	SigningListener listener;

	public abstract void otpReadyforInput();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (!(activity instanceof SigningListener)) {
			// An unsuitable host fails at attach time, not later when a callback is first needed.
			throw new IllegalStateException("Activity must implement the OTP listener interface");
		}
		this.listener = (SigningListener) activity;
	}
	
	public void setEnabled(boolean enabled)
	{
		// Without an arguments bundle the flag is not stored, and no error is raised.
		if (getArguments()!=null)
		{
			getArguments().putBoolean(DATA_IS_ENABLED, enabled);
		}
	}
	
	@Override
    public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// listener is set only in onAttach, so this relies on the fragment having been attached.
		listener.otpCancelled();
	}
	
	public void setIsCancable(boolean cancable){
		this.cancable = cancable;
	}
	protected boolean isCancable(){
		return this.cancable;
	}
}
