/*
 * Runs customer signup. If the session is not logged in, a login fragment is shown first.
 * Agreements arrive either from that login or from the headless SignupWorker, and they are listed
 * for the user to pick. A pick asks the worker to sign up that agreement, and when terms must be
 * accepted SignupTermsActivity is opened and signup is repeated after RESULT_OK. A signed
 * agreement starts an AutoLoginFragmentSE worker, whose success advances the StateMachine and
 * opens the main activity.
 */
package dk.daldelia.android.login.signup;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.AgreementsFragment;
import dk.daldelia.android.login.login.AutoLoginFragmentSE;
import dk.daldelia.android.login.login.LoginSignupFragmentSE;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;

import java.util.Arrays;

/**
 * Signup of a new customer.
 * A {@link SignupWorker} is used for signup.
 */
public class SignupActivity extends AbstractTaskActivity implements
        AutoLoginFragmentSE.AutoLoginCallback,
        LoginSignupFragmentSE.Callback,
        AgreementsFragment.Callback,
		SignupWorker.Callback {

    //Configuration
    private static final String TAG_SIGNUP_WORKER = SignupActivity.class.getName() + ".TAG_SIGNUP_WORKER";
    /**
     * Tag of the auto login worker; it is looked up so that at most one is added.
     */
    private static final String TAG_AUTOLOGIN_WORKER = SignupActivity.class.getName() + ".TAG_AUTO_WORKER";
    private static final String DATA_AGREEMENTS = SignupActivity.class.getName() + ".DATA_AGREEMENTS";
    /**
     * Bundle key for the selected agreement, which is saved only together with the agreements.
     */
    private static final String DATA_AGREEEMENT_SELECTED = SignupActivity.class.getName() + ".DATA_AGREEEMENT_SELECTED";
    // Error request codes.
    private static final int DATA_DIALOG_BACK_REQUEST_CODE = 0;
    /**
     * Request code of the BankID download question, for which questionOk opens the app market
     * page.
     */
    private static final int DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE = 1;

    // Data
    private UserAndAgreement[] agreements = null;
    private UserAndAgreement selectedAgreement = null;

    /**
     * Set when the session is already logged in on creation.
     * When the state of worker is ready the correct method is invoked to load agreements in the worker.
     */
    private boolean onWorkerReadyLoadAgreements = false;


    //Request codes
    private static final int REQUEST_CODE_ACCEPT_TERMS = 11;

    /**
     * @param context
     * @return Intent which can be used to start activity
     */
    public static Intent getLauncherIntent(Context context) {
        return new Intent(context, SignupActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Restore instance
        if (savedInstanceState != null) {
            // The saved array is read as Object[] and copied into a new UserAndAgreement[], and
            // Arrays.copyOf throws ArrayStoreException for any element of another type.
            Object[] tmpArray = (Object[]) savedInstanceState.getSerializable(DATA_AGREEMENTS);
            if (tmpArray != null) {
                agreements = Arrays.copyOf(tmpArray, tmpArray.length, UserAndAgreement[].class);
            }

            selectedAgreement = (UserAndAgreement) savedInstanceState.getSerializable(DATA_AGREEEMENT_SELECTED);
            // Dismisses a progress dialog left over from before the activity was recreated.
            cancelProgressDialog();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();

        //If session is not logged in, show the login fragment.
        if (!AbstractService.getSessionHandler().isLoggedIn()) {
            // On recreation the fragment manager restores the login fragment itself, so it is only
            // added on a fresh start.
            if (savedInstanceState == null) {
                LoginSignupFragmentSE loginSignupFragment = LoginSignupFragmentSE.getInstance();
                fragmentManager.beginTransaction().add(getMainContentFrameResourceId(), loginSignupFragment).commit();
            }
        }
        //Else the session is already logged in.
        else {
            // The worker may not exist yet at this point, so loading agreements is deferred to
            // onWorkerReady.
            onWorkerReadyLoadAgreements = true; //load agreements in onWorkerReady
            showProgressIndicator();

        }
        //Initiate worker if it does not exist yet
        if (getSignupWorker() == null) {
            getSupportFragmentManager().beginTransaction().add(SignupWorker.newInstance(), TAG_SIGNUP_WORKER).commit();
        }
    }

    @Override
    public void onWorkerReady() {
        // Loads signup agreements for the user number of the preferred agreement from
        // LoginConfigurationProvider; without an existing login nothing happens here, and
        // agreements come through bankIdLoginSucceeded instead.
        if (onWorkerReadyLoadAgreements) //Used to load agreements when worker has been created.
            getSignupWorker().getSignupAgreements(LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement().getEntityKey().getUserNumber());
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved before agreements arrive, so a recreated activity then starts with both
        // fields null.
        if (agreements != null) {
            outState.putSerializable(DATA_AGREEMENTS, agreements);
            outState.putSerializable(DATA_AGREEEMENT_SELECTED, selectedAgreement);
        }
    }

    @Override
    public void onBackPressed() {

        // Once agreements exist the user must confirm before leaving; before that, back just
        // finishes.
        if (isLoggedInWithBankId()) {
            // Ask if user intends to abort.
            showConfirmationDialog(R.string.app_closeWizardQuestion_title, R.string.signup_closeDialog_label, DATA_DIALOG_BACK_REQUEST_CODE);
        }
        else {
            finish();
        }
    }

    /**
     * Check if we are logged in with BankId.
     *
     * @return True if agreements have been received, false if not.
     */
    private boolean isLoggedInWithBankId() {
        return agreements != null;
    }

    @Override
    public void questionOk(int requestCode) {

        // Back pressed.
        if (DATA_DIALOG_BACK_REQUEST_CODE == requestCode) {
            finish();
        }
        else if (DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE == requestCode) {

            // Go to market selected.
            try {
                // Tries the market URL first, and if no activity can handle it, the
                // ActivityNotFoundException branch opens the web URL instead.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_android)));
                startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_web)));
                startActivity(intent);
            }
        }
        // The base handler runs for every request code, after the handling above.
        super.questionOk(requestCode);
    }

    @Override
    public void bankIdLoginSucceeded(UserAndAgreement[] agreements) {
        this.agreements = agreements;
        displayAgreementList();
    }

    /**
     * Signup agreements were retrieved.
     *
     * @param agreements Success data.
     */
	@Override
    public void signupAgreementsRetrieved(UserAndAgreement[] agreements) {
        this.agreements = agreements;
        hideProgressIndicator();
        displayAgreementList();
    }

    /**
     * Create agreement fragment and display it.
     */
    private void displayAgreementList() {

        AgreementsSignupFragment fragment = AgreementsSignupFragment.newInstance();
        // replace swaps out whatever fragment is in the main content frame, whether that is the
        // login fragment or an earlier list.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction().replace(getMainContentFrameResourceId(), fragment);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();

        getSupportActionBar().setSubtitle(R.string.signup_agreementlist_title);

        cancelProgressDialog();
    }

    @Override
    public void agreementSelected(UserAndAgreement agreement) {

        // Kept so that the terms step, the retry after the terms are accepted and the auto login
        // worker all use the same agreement.
        selectedAgreement = agreement;

        showProgressDialog(R.string.signup_signUpProgress_label);
		getSignupWorker().signupAgreement(selectedAgreement);
    }

    /**
     * The user has to accept the terms before signup can continue.
     */
    @Override
    public void onTermsAcceptNeeded(){

        // selectedAgreement was set in agreementSelected before the worker asked for terms
        // acceptance.
        Intent intent =  SignupTermsActivity.getLauncherIntent(this, selectedAgreement.getEntityKey().getAgreementNumber());

        startActivityForResult(intent, REQUEST_CODE_ACCEPT_TERMS);

        cancelProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_ACCEPT_TERMS) {

            if (resultCode == RESULT_OK) {
                // Redo signup.
                showProgressDialog(R.string.signup_signUpProgress_label);
                // The same agreement is signed up again through the worker's terms-accepted call.
                getSignupWorker().termsAcceptedSignupAgreement(selectedAgreement);
            }
            else if (resultCode == RESULT_CANCELED) {

                // On cancel only the progress indicator is hidden and signup is not retried.
                hideProgressIndicator();
            }
        }
        else {
            super.onActivityResult(requestCode,resultCode,data);
        }
    }

    private SignupWorker getSignupWorker() {
        // Null until the add transaction from onCreate has been executed.
        return (SignupWorker) getSupportFragmentManager().findFragmentByTag(TAG_SIGNUP_WORKER);
    }

    @Override
    public void onAgreementSigned(AutoLoginConfiguration autoLoginConfig) {
        this.startAutoLoginSignupWorkerSE(autoLoginConfig);
    }

    /**
     * Start the auto login worker for the selected agreement, unless it already exists.
     */
    private AutoLoginFragmentSE startAutoLoginSignupWorkerSE(AutoLoginConfiguration autoLoginConfig) {

        FragmentManager fragmentManager = getSupportFragmentManager();
        AutoLoginFragmentSE autoLoginWorker = (AutoLoginFragmentSE) fragmentManager.findFragmentByTag(TAG_AUTOLOGIN_WORKER);

        // An existing worker, such as one restored after recreation, is reused with its original
        // configuration and agreement.
        if (autoLoginWorker == null) {
            autoLoginWorker = AutoLoginFragmentSE.newInstance(autoLoginConfig, selectedAgreement);
            getSupportFragmentManager().beginTransaction().add(autoLoginWorker, TAG_AUTOLOGIN_WORKER).commit();
        }
        return autoLoginWorker;
    }

	@Override
    public UserAndAgreement[] getAgreements() {
        return agreements;
    }

	@Override
    public UserAndAgreement getPreferredAgreement() {
        return selectedAgreement;
    }

	@Override
    protected boolean showActionbarUp() {
        return true;
    }

	@Override
    protected int getTitleId() {
        // Requesting the title also sets the action bar subtitle, which displayAgreementList later
        // replaces.
        getSupportActionBar().setSubtitle(R.string.signup_login_title);
        return R.string.signup_title;
    }

	@Override
    protected boolean isSecure() {
        return false;
    }

	@Override
    public void alertOk(int requestCode) {
        super.alertOk(requestCode);
        // Any acknowledged alert closes the signup.
        finish();
    }

	@Override
    protected boolean isServiceAvailable(ServiceConfiguration config) {
        return true;
    }

    @Override
    public void onUserdataCleared() {

    }

    @Override
    public void onLoginSuccess() {
        cancelProgressDialog();
        showSignupSucceededToast();
        // The state machine learns of the successful login before the main activity is started.
        StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);
        startMainActivity(MobilebankConfiguration.getInstance().getDefaultIntent(this));
    }

    protected void showSignupSucceededToast() {
        DefaultToast.showLongToast(new StringBuilder()
                .append(getString(R.string.agreements_signup_success_label))
                .append("\n\n"));

    }

    @Override
    public void autoLoginFailed() {
        // Auto login, login and signup failures only dismiss the progress dialog, so the user
        // stays on the current screen.
        cancelProgressDialog();
    }

	@Override
    public void loginFailed() {
        cancelProgressDialog();
    }

	@Override
    public void signupFailed() {
        cancelProgressDialog();
    }

	@Override
    public int getEmptyItemTextResourceId() {
        return R.string.signup_agreementlist_noagreements_label;
    }

    @Override 
    public void pageLoading(boolean isLoading) {
    }

    @Override
    public void signupAgreementsRetrieveFailed(){
        hideProgressIndicator();
    }

    @Override
    public void preferredAgreementSelected(UserAndAgreement preferredAgreement){
    }

    @Override
    public void showDownloadBankIdDialog(){
        showConfirmationDialog(R.string.login_loginTypeSwedishBankID_installApp_title, R.string.login_loginTypeSwedishBankID_installApp_label_android, true, R.string.login_loginTypeSwedishBankID_installApp_action_android, DATA_DIALOG_DOWNLOADBANKID_REQUEST_CODE);

    }

    @Override
    public void onMustChangePin(String bankId){
    }

    @Override
    public void onBankBlocked(AppConfigurationModel appConfigurationModel){
    }

    @Override
    public void preferedAgreementMissing(){}

    @Override
    public void onMustEnableApp(UserAndAgreement userAndAgreement) {
    }
}
