package dk.daldelia.android.login.signup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;

/**
 * Signup via a web page shown in {@link SignupFragmentWeb}.
 * When the signup flow is done without errors, the intent from
 * {@link MobilebankConfiguration#getNextLauncherIntent(Context, String, String, String)} is started.
 */
public class SignupActivityWeb extends AbstractTaskActivity implements SignupFragmentWeb.Callback {

	//Configuration
	private static final String	TAG_SIGNUP_FRAGMENT			= SignupActivityWeb.class.getName() + "TAG_SIGNUP_FRAGMENT";

	/**
	 * Distinct code so questionOk only finishes for the back confirmation dialog.
	 */
	private static final int	DATA_DIALOG_BACK_REQUEST_CODE	= 575;

	//Widgets
	private SignupFragmentWeb	signupFragment;
	private MenuItem loadingMenuItem;
	private boolean				loading;

	public static Intent getLauncherIntent(Context context){
	    return new Intent(context, SignupActivityWeb.class);
    }

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		FragmentManager fragmentManager = getSupportFragmentManager();

		// Reuses the fragment kept by the fragment manager after recreation instead of adding a
		// second one.
		signupFragment = (SignupFragmentWeb)fragmentManager.findFragmentByTag(TAG_SIGNUP_FRAGMENT);

		if(signupFragment == null){
			signupFragment = SignupFragmentWeb.newInstance();
			fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), signupFragment, TAG_SIGNUP_FRAGMENT).commit();
		}
	}

	@Override
	protected void onResume(){
		super.onResume();
		// The menu may have been built while loading changed; this syncs the indicator once the
		// activity is visible.
		updateLoadingMenuItem();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.signup_menu, menu);

		loadingMenuItem = menu.findItem(R.id.action_loading);
		return true;
	}

	@Override
	protected boolean showActionbarUp(){
		return true;
	}

	@Override
	protected boolean isSecure(){
		return false;
	}

	@Override
	protected boolean isServiceAvailable(ServiceConfiguration configuration){
		return true;
	}

	@Override
	protected int getTitleId(){
		return R.string.firstLaunch_signup_title;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
        // Check if the key event was the Back button. Has webpage back pages?
        if ((keyCode == KeyEvent.KEYCODE_BACK) && this.signupFragment != null && signupFragment.canWebviewGoBack()){
			signupFragment.navigateBack();
			return true;
		}
		// If it wasn't the Back key or there's no back history, then
		// perform default behavior.
		return super.onKeyDown(keyCode, event);

	}

	@Override
	public void signUpFlowDone(String user, String password, String agreementId, boolean hasError){

        if(!hasError){
            // The current session is ended before the next launcher intent starts with the new
            // credentials.
            getMobilbankApplication().logout();
            StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);

            //Continue with the launch intent defined in configuration
			Intent intent = MobilebankConfiguration.getInstance().getNextLauncherIntent(
                    this, user, password, agreementId);
            startActivity(intent);
        } else {
            showAlertDialog(R.string.firstLaunch_signup_tokenMissing_title_error,
                    R.string.firstLaunch_signup_tokenMissing_label_error);
        }
	}

	@Override
	public void alertOk(int requestCode){
		super.alertOk(requestCode);
		finish();
	}

	@Override
	public void onBackPressed(){

		// With web history present, the user confirms before leaving; otherwise RESULT_OK is
		// returned and the screen closes.
		if(signupFragment.canWebviewGoBack()){
			showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.agreements_signup_closeWizard_label, DATA_DIALOG_BACK_REQUEST_CODE);
		}
		else{
			setResult(RESULT_OK);
			super.onBackPressed();
		}
	}

	@Override
	public void questionOk(int requestCode){
		super.questionOk(requestCode);
		if(DATA_DIALOG_BACK_REQUEST_CODE == requestCode){
			finish();
		}
	}

	@Override
	public void signUpTimeout(){
		Toast.makeText(this, getResources().getString(R.string.signup_sessiontimeout_label), Toast.LENGTH_LONG).show();
		finish();
	}

	@Override
	public void noURL() {
		//Alert user, if signup page url has not been set
		showAlertDialog(
				R.string.signup_service_unavailable_title_error,
				R.string.signup_service_unavailable_label_error
		);
	}

	@Override
    public void pageLoading(boolean isLoading) {
		loading = isLoading;
		updateLoadingMenuItem();
    }

	private void updateLoadingMenuItem() {
		// The menu may not be created yet; the stored flag is applied later by onResume or after
		// inflation.
		if (loadingMenuItem != null) {
			loadingMenuItem.setVisible(loading);
		}
	}
}
