/*
 * Runs a login without user input: the factory stores a username, password and agreement number as
 * fragment arguments, and once the activity exists the fragment calls the base class's
 * clearApplicationData. In the onUserDataCleared hook it passes the stored credentials to
 * preparePinLogin. When several agreements come back, getPreferredAgreement delegates to the
 * configured State, whose default picks the agreement matching the stored number and records it on
 * the application. A failed login closes the progress dialog and reports autoLoginFailed to the
 * hosting activity, which must implement Callback, and the user is never remembered.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;

public class LoginAutoFragment extends AbstractLoginFragment {

	/**
	 * Keys are prefixed with the class name, keeping them apart from any other arguments in the
	 * same bundle.
	 */
	private static final String DATA_AUTOLOGIN_USER = LoginAutoFragment.class.getName() + ".user";
	private static final String DATA_AUTOLOGIN_PASSWORD = LoginAutoFragment.class.getName() + ".password";
	private static final String DATA_AUTOLOGIN_AGREEMENT_ID = LoginAutoFragment.class.getName() + ".agreementId";

	public interface Callback extends AbstractLoginFragment.LoginCallback {
		void autoLoginFailed();
	}

	/**
	 * Values go in as Serializable and are read back with getSerializable and a String cast.
	 */
	public static LoginAutoFragment newInstance(String username, String password, String agreementId) {
		LoginAutoFragment f = new LoginAutoFragment();
		f.setArguments(new Bundle());

		f.getArguments().putSerializable(DATA_AUTOLOGIN_USER, username);
		f.getArguments().putSerializable(DATA_AUTOLOGIN_PASSWORD, password);
		f.getArguments().putSerializable(DATA_AUTOLOGIN_AGREEMENT_ID, agreementId);

		return f;
	}

	Callback listener;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.login_auto_fragment, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		super.clearApplicationData();
	}

	@Override
	public void onAttach(Activity activity) {
		// Assigned before super.onAttach; a host activity that does not implement Callback makes
		// this cast throw ClassCastException.
		listener = (Callback) activity;
		super.onAttach(activity);
	}

	@Override
	void onUserDataCleared() {
		preparePinLogin((String) getArguments().getSerializable(DATA_AUTOLOGIN_USER),
		               (String) getArguments().getSerializable(DATA_AUTOLOGIN_PASSWORD));
	}

	@Override
	protected UserAndAgreement getPreferredAgreement(UserAndAgreement[] agreements) {
		String preferredAgreementNo = (String) getArguments().getSerializable(DATA_AUTOLOGIN_AGREEMENT_ID);
		return LoginConfigurationProvider.getLoginConfiguration()
		        .getAutoLoginAgreementState().getCorrectPreferredAgreement(agreements, preferredAgreementNo);
	}

	@Override
	void loginFailed() {
		cancelProgressDialog();
		listener.autoLoginFailed();
	}

	@Override
	protected void showLoginProgressDialog() {
		// Change progress dialog text
		final StringBuilder message = new StringBuilder();
		// The blank line separates the signup-success label from the loading label within one
		// dialog message.
		final String nl = "\n\n";
		message.append(getString(R.string.agreements_signup_success_label));
		message.append(nl);
		message.append(getString(R.string.login_loading_label));
		showProgressDialog(message);
	}

	@Override
	boolean isRememberUser() {
		return false;
	}

	@Override
	void resetRememberUser() {

	}

	/**
	 * Scans in array order and returns the first agreement whose key's agreement number equals the
	 * preferred one, also storing it as the application's preferred agreement together with its
	 * key. A null preferred number, a null array, entries with a null key or no match all give
	 * null and leave the application untouched.
	 */
	public static class DefaultAutoLoginAgreementState implements LoginAutoFragment.State {

		@Override
		public UserAndAgreement getCorrectPreferredAgreement(UserAndAgreement[] agreements, String mPreferredAgreementNo) {

			if (mPreferredAgreementNo != null && agreements != null) {
				for (UserAndAgreement agreement : agreements) {
					AgreementEntityKey key = agreement.getEntityKey();
					if (key != null && mPreferredAgreementNo.equals(key.getAgreementNumber())) {
						MobilebankApplication.getMobilbankApplication().setPreferredAgreement(agreement, agreement.getEntityKey().getKey());
						return agreement;
					}
				}
			}
			return null;
		}

	}

	public interface State {

		/**
		 * Picks the agreement to log in with when the server returns more than one.
		 *
		 * @param agreements         All the agreements retrieved from the server.
		 * @param preferredAgreement The number of the preferred agreement.
		 * @return the chosen agreement, or <code>null</code> if none matches
		 */
		UserAndAgreement getCorrectPreferredAgreement(UserAndAgreement[] agreements, String preferredAgreement);
	}
}
