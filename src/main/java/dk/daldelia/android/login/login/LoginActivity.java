/*
 * Runs the login screen: it picks a login fragment, shows login-related dialogs and routes the
 * user onward after a successful login. onCreate adds either an auto-login fragment (when a
 * username and password were passed) or the configured login fragment, plus a headless
 * operational-status worker, and both are looked up by tag afterwards. Lifecycle and worker events
 * go to the shared StateMachine singleton, which calls back through handleAction. Dialog results
 * come back through questionOk, questionCancelled and alertOk and are told apart by request code.
 * openStartActivity is the single exit path after login and always finishes the activity.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import dk.daldelia.android.AbstractTaskActivity;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.GenericDialog;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.ShakeAndBakeActivity;
import dk.daldelia.android.fingerprint.FingerprintKeystoreManager;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.ActivityProvider;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.OnAppConfigurationLoaded;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.OperationalStatusLaunchWorker;
import dk.daldelia.android.login.launch.model.OperationalStatus;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.ServiceConfiguration;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.BankMarketing;

/**
 * Implements the callbacks of every login fragment variant, the BankID dialog, the status worker
 * and the state machine, so the fragments and helpers can all talk to this one host.
 */
public class LoginActivity extends AbstractTaskActivity implements LoginAutoFragment.Callback, LoginFragmentDK.Callback, AbstractLoginFragment.LoginCallback, GenericDialog.Callback, LoginFragmentNO.Callback, AbstractLoginFragmentSE.Callback, BankIdMobileLoginDialog.LoginDialogListener, ActivityProvider, OperationalStatusLaunchWorker.Callback, StateMachine.ActionHandler, LoginPinFingerprintFragment.Callback, OnAppConfigurationLoaded {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * Request codes for dialogs shown through the base class; questionOk, questionCancelled and
     * alertOk branch on these values.
     */
    public static final int DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE = 999;
    private static final int DATA_FINGERPRINT_DIALOG_REQUEST_CODE = 866;
    private static final int DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE = 867;
    private static final int DATA_CONFIRMATION_DIALOG_REQUEST_CODE = 868;
    private static final int DATA_NOTIFICATION_DIALOG_REQUEST_CODE = 869;
    public static final String FRAGMENT_TAG_DIALOG = "FRAGMENT_TAG_DIALOG";

    /**
     * Tag used to find the BankID progress dialog again so it can be hidden or updated later.
     */
    private static final String TAG_BANKID_NO_DIALOG = LoginActivity.class.getName() + ".TAG_BANKID_NO_DIALOG";
    /**
     * Tag of the retained worker fragment; onCreate reuses any instance already found under this
     * tag instead of adding a second one.
     */
    private static final String TAG_OPERATIONAL_STATUS_WORKER = LoginActivity.class.getName() + "TAG_LAUNCH_WORKER";
    private Toolbar mToolbar;
    private LoginSuccessState mLoginSuccessState;


    /**
     * Update link shown after the bank is blocked; alertOk opens it for any alert that is not the
     * notification dialog. It is saved and restored across recreation.
     */
    private String mGooglePlayUrl = null;
    private static final String DATA_GOOGLE_PLAY_URL = LoginActivity.class.getSimpleName() + ".DATA_GOOGLE_PLAY_URL";
    private static final String DATA_ON_SUCCESS_INTENT = "DATA_ON_SUCCESS_INTENT";

    private static final String FRAGMENT_TAG_LOGIN = "FRAGMENT_TAG_LOGIN";
    /**
     * Extras that carry optional sign-up credentials; onCreate picks the auto-login fragment only
     * when both user and password are present.
     */
    private static final String SIGNUP_LOGIN_USER = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_USER";
    private static final String SIGNUP_LOGIN_PASSWORD = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_PASSWORD";
    private static final String SIGNUP_LOGIN_AGREEMENT_ID = LoginActivity.class.getSimpleName() + ".SIGNUP_LOGIN_AGREEMENTID";

    /**
     * Request codes for child activities, handled in onActivityResult.
     */
    private static final int REQUEST_AGREEMENT_SELECTION = 2;
    private static final int REQUEST_CHANGE_PIN = 1;
    private static final int REQUEST_ENABLE_APP = 3;
    public static final int REQ_CODE = 1001;

    public static final String ACTION_LOGIN_FOR_RESULT= LoginActivity.class.getSimpleName() + ".ACTION_LOGIN_FOR_RESULT";
    public static final String ACTION_FOR_RESULT= LoginActivity.class.getSimpleName() + ".ACTION_FOR_RESULT";
    public static final String ACTION_CHANGE_PIN_FOR_RESULT= LoginActivity.class.getSimpleName() + ".ACTION_CHANGE_PIN_FOR_RESULT";

    /**
     * Builds a launch intent without credentials, so onCreate shows the configured login fragment.
     */
    public static Intent getLaucherIntent(Context context, Intent destinationIntent) {
        return getLaucherIntent(context, destinationIntent, null, null, null);
    }

    /**
     * Stores the intent to open after login under DATA_ON_SUCCESS_INTENT, which openStartActivity
     * reads back. Null credentials are stored as null extras and read back as null.
     */
    public static Intent getLaucherIntent(Context context, Intent destinationIntent, String username, String password, String agreementId) {
        Intent intent = new Intent(context,LoginActivity.class);
        intent.putExtra(DATA_ON_SUCCESS_INTENT, destinationIntent);
        intent.putExtra(SIGNUP_LOGIN_USER, username);
        intent.putExtra(SIGNUP_LOGIN_PASSWORD, password);
        intent.putExtra(SIGNUP_LOGIN_AGREEMENT_ID, agreementId);
        return intent;
    }

    @Override
    protected int getTitleId() {
        return R.string.login_title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity uses its own toolbar (hasStandardToolBar returns false), so title, close
        // icon and menu are set up here.
        mToolbar = (Toolbar) findViewById(R.id.loginToolbar);
        mToolbar.setTitle(R.string.login_title);
        mToolbar.setNavigationIcon(R.drawable.ic_close_black_24dp);
        mToolbar.setNavigationContentDescription(R.string.app_close_action);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The menu resource comes from the current login state, so adjustMenu must run after
        // inflation to find its items.
        mToolbar.inflateMenu(LoginConfigurationProvider.getLoginConfiguration().getLoginState().getMenuResourceId());
        adjustMenu();
        mToolbar.setOnMenuItemClickListener(mOnMenuItemClickListener);
        String username = getIntent().getStringExtra(SIGNUP_LOGIN_USER);
        String password = getIntent().getStringExtra(SIGNUP_LOGIN_PASSWORD);
        String agreementid = getIntent().getStringExtra(SIGNUP_LOGIN_AGREEMENT_ID);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // After recreation the fragment manager already holds the login fragment under its tag, so
        // a new one is added only on first creation.
        if (getLoginFragment() == null) {
            if ((username != null) && (password != null)) {
                fragmentTransaction.add(getContentFrame(), LoginAutoFragment.newInstance(username, password, agreementid), FRAGMENT_TAG_LOGIN);
                fragmentTransaction.commit();
            } else {
                fragmentTransaction.add(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(), FRAGMENT_TAG_LOGIN);
                fragmentTransaction.commit();
            }
        }

        // Restores the update link only when recreating; a fresh start begins with none.
        mGooglePlayUrl = savedInstanceState != null ? savedInstanceState.getString(DATA_GOOGLE_PLAY_URL) : null;
        mLoginSuccessState = LoginConfigurationProvider.getLoginConfiguration().getLoginSuccessState();
        // The worker fragment survives recreation, so the existing one is reused before a new one
        // is committed.
        mWorker = (OperationalStatusLaunchWorker)getSupportFragmentManager().findFragmentByTag(TAG_OPERATIONAL_STATUS_WORKER);
        if (mWorker == null) {
            mWorker = OperationalStatusLaunchWorker.newInstance();
            getSupportFragmentManager().beginTransaction().add(mWorker, TAG_OPERATIONAL_STATUS_WORKER).commit();
        }

        // If the app configuration is already loaded, the notification is checked now; otherwise
        // the check waits for onAppConfigurationLoaded, and the listener is removed in onDestroy.
        if(!(AbstractService.getSessionHandler().getAppConfiguration() == null)){
            showNotificationDialog();

        }else {
            CoreService.registerOnAppConfigurationLoadedListener(this);
        }


    }

    /**
     * Handles the three toolbar actions: change user asks for confirmation first, sign-up opens
     * the configured sign-up screen, and the environment item opens the configuration screen.
     */
    Toolbar.OnMenuItemClickListener mOnMenuItemClickListener = new Toolbar.OnMenuItemClickListener(){

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            int itemId = item.getItemId();
            if (itemId == R.id.action_changeuser) {
                confirmResetUser();
                return true;
            } else if (itemId == R.id.action_logon_signup) {
                startActivity(LoginConfigurationProvider.getLoginConfiguration().getSignupIntent(MobilebankApplication.getMobilbankApplication()));
                return true;
            } else if (itemId == R.id.action_change_enviroment) {
                startActivity(ShakeAndBakeActivity.getLauncherIntent(getMobilbankApplication()));
                return true;
            }
            return false;
        }
    };


    /**
     * Set by adjustMenu; stays null until the menu is inflated, which updateChangeUserMenuItem
     * checks for.
     */
    private MenuItem mChangeUserMenuItem = null;

    private int getContentFrame() {
        return R.id.loginContentFrame;
    }

    @Override
    protected int getMainLayoutResourceId() {
        return R.layout.login_activity;
    }

    @Override
    public AbstractTaskActivity getTaskActivity() {
        return this;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume sends LOGIN_ONRESUME to the state machine, passing this activity both as the
        // activity provider and as the action handler.
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGIN_ONRESUME), LoginActivity.this, this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // While the fragment waits for a third-party app, restarting must not trigger a new state
        // transition that would disturb that flow.
        if (!getLoginFragment().isWaitingFor3rdPartyApp()) {
            StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGIN_ONRESTART),this,this);
        }
    }

    @Override
    protected boolean isServiceAvailable(ServiceConfiguration service) {
        return true;
    }

    @Override
    protected boolean hasStandardToolBar() {
        return false;
    }

    @Override
    protected boolean isSecure() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate.
        CoreService.unregisterOnAppConfigurationLoadedListener(this);
    }

    /* Returns the login fragment currently shown */
    private AbstractLoginFragment getLoginFragment() {
        FragmentManager fm = getSupportFragmentManager();
        return (AbstractLoginFragment) fm.findFragmentByTag(FRAGMENT_TAG_LOGIN);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    /**
     * Describes a login configuration state: which menu and fragment to use and which options are
     * enabled.
     */
    public interface State {

        /**
         * Menu id value for states that have no menu resource.
         */
        static final int EMPTY_MENU_ID = 0;

        /** Is CHANGE_USER option enabled for this state */
        boolean isEnableChangeUser();
        /** Is Pin registration enabled for this state */
        boolean isSetPinEnabled();

        /** Is NOBankId NOBankId2 enabled */
        boolean isNOBankId2Enabled();

        /* Get Corresponding Fragment */
        AbstractLoginFragment getLoginFragment();
        /* Get menu resource id */
        int getMenuResourceId();
    }

    /** Adjust menu to current state */
    private void adjustMenu() {
        Menu menu = mToolbar.getMenu();

        MenuItem menuItemSignup= menu.findItem(R.id.action_logon_signup);
        // Sign-up is visible only when the sign-up agreement state enables it; the environment
        // item is always hidden here.
        menuItemSignup.setVisible(LoginConfigurationProvider.getLoginConfiguration().getSignupAgreementState().isSignupAgreementEnabled());
        menu.findItem(R.id.action_change_enviroment).setVisible(false);

        mChangeUserMenuItem = menu.findItem(R.id.action_changeuser);

        updateChangeUserMenuItem();
    }

    @Override
    protected boolean showActionbarUp() {
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the update link so the update alert can still open it after recreation.
        outState.putString(DATA_GOOGLE_PLAY_URL, mGooglePlayUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Agreement selection is handled whatever the result code; enabling the app only counts on
        // RESULT_OK.
        if (requestCode == REQUEST_AGREEMENT_SELECTION) {
            getLoginFragment().agreementSelected();
        } else if (requestCode == REQUEST_ENABLE_APP && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            UserAndAgreement selectedAgreement = (UserAndAgreement) extras.getSerializable(
                EnableAppActivity.DATA_SELECTED_AGREEMENT);
            getLoginFragment().getAgreement(selectedAgreement);
        } else if (requestCode == REQUEST_CHANGE_PIN && resultCode == RESULT_OK) {
            DefaultToast.showShortToast(R.string.login_changePin_pincode_changed);
            getLoginFragment().pinChanged();
        } else if(requestCode == REQUEST_CHANGE_PIN){
            openStartActivity();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    /**
     * Asks before clearing user data; a yes arrives in questionOk with
     * DATA_CONFIRMATION_DIALOG_REQUEST_CODE.
     */
    public void confirmResetUser() {
        showConfirmationDialog(R.string.login_changeUser_title, R.string.login_changeUser_label, DATA_CONFIRMATION_DIALOG_REQUEST_CODE);
    }

    /**
     * Shows the message and then puts the configured login fragment under the same tag in place of
     * the current one.
     */
    public void fingerPrintFailedResetToPinLogin(String message) {
        DefaultToast.showLongToast(message);
        final FragmentManager supportFragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = supportFragmentManager.beginTransaction();
        transaction.remove(getLoginFragment());
        supportFragmentManager.popBackStack();
        transaction.replace(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(),FRAGMENT_TAG_LOGIN);
        transaction.commit();
    }

    /**
     * A yes in questionOk turns fingerprint login off and flags it for enabling again; a cancel
     * only turns it off.
     */
    public void fingerPrintFailedOpenDialog() {
        showConfirmationDialog(R.string.login_fingerprint_renewal_title,
                R.string.login_fingerprint_renewal_label,
                true,
                R.string.login_fingerprint_renewal_action,
                DATA_FINGERPRINT_DIALOG_REQUEST_CODE);
    }

    @Override
    public void onLoginSuccess() {
        // When the success state shows a dialog, routing waits for its answer; questionOk or
        // questionCancelled continue with DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE.
        if (mLoginSuccessState.showDialog(this)) {
            return;
        }
        cancelProgressDialog();
        openStartActivity();
    }
    /**
     * Chooses the next screen from the action of the stored success intent, then always finishes
     * this activity. ACTION_LOGIN_FOR_RESULT restarts the bank's default screen on top of the
     * stack, ACTION_FOR_RESULT only returns RESULT_OK to the caller, any other action starts the
     * intent in a fresh task, and with no intent the application launcher intent is started.
     */
    private void openStartActivity()
    {
        Intent startIntent = getIntent().getParcelableExtra(DATA_ON_SUCCESS_INTENT);
        if(startIntent != null){
            if (ACTION_LOGIN_FOR_RESULT.equals(startIntent.getAction())) {
                Intent intent = getBankConfiguration().getDefaultIntent(this);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }else if (ACTION_FOR_RESULT.equals(startIntent.getAction())) {
                setResult(Activity.RESULT_OK);
            }else {
                startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startMainActivity(startIntent);
            }
        }else {
            startActivity(getMobilbankApplication().getLauncherIntent());
        }
        finish();
    }
    /**
     * Returns false and shows nothing while no update link is set; the positive button is handled
     * in alertOk.
     */
    private boolean showUpdateDialog() {
        if (TextUtils.isEmpty(mGooglePlayUrl))
            return false;

        showAlertDialog(R.string.app_versionInvalid_title, R.string.app_versionInvalid_label, true, R.string.app_updateFromPlay_action);

        return true;
    }

    /**
     * Always replaces the current fragment with the one the login state gives now, so a changed
     * state, for example after clearing user data, shows the matching screen.
     */
    private void refreshLoginFragment() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(getContentFrame(), LoginConfigurationProvider.getLoginConfiguration().getLoginState().getLoginFragment(), FRAGMENT_TAG_LOGIN);
        fragmentTransaction.commit();
    }
    /**
     * Cached by showNotificationDialog so getNotificationHashValue and alertOk read the same
     * configuration.
     */
    private AppConfigurationModel mAppConfiguration;
    /**
     * Shows the marketing notice only when marketing is present and active and its hash differs
     * from the one stored after the user last acknowledged it.
     */
    private void showNotificationDialog() {
        mAppConfiguration = AbstractService.getSessionHandler().getAppConfiguration();
        if (mAppConfiguration != null && mAppConfiguration.getBankMarketing() != null) {
            BankMarketing bankMarketing = mAppConfiguration.getBankMarketing();
            if (bankMarketing.isActive()) {
                if (isNotificationPreviouslySeenByUser()) {
                    return;
                } else {

                    showAlertDialog(getString(R.string.notification_title),bankMarketing.getMarketing(),DATA_NOTIFICATION_DIALOG_REQUEST_CODE);


                }
            }
        }
    }

    /**
     * Compares the current marketing hash with the one stored in preferences; a match means the
     * user already confirmed this exact notice.
     */
    private boolean isNotificationPreviouslySeenByUser() {
        String savedHash = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.notificationDialogHash, "");
        return getNotificationHashValue().equals(savedHash);

    }

    /**
     * Any exception while reading the hash, for example when the configuration or its marketing is
     * null, is swallowed and the default value is returned.
     */
    private String getNotificationHashValue() {
        String hashValue = "";
        try {
            hashValue = mAppConfiguration.getBankMarketing().getMd5HashValue();
        } catch (Exception ignore) {
        }
        return hashValue;
    }


    @Override
    public void onAppConfigurationLoaded() {
        showNotificationDialog();
    }
    @Override
    public void onBankBlocked(AppConfigurationModel newConfiguration) {
        cancelProgressDialog();
        // Show dialog or alert user bank is blocked
        if (TextUtils.isEmpty(newConfiguration.getUpdateLinkAndroid()))
            mGooglePlayUrl = "market://details?id=" + getPackageName();
        else
            mGooglePlayUrl = newConfiguration.getUpdateLinkAndroid();

        showUpdateDialog();
    }

    @Override
    public void questionOk(int requestCode) {
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE == requestCode) {
            getLoginFragment().clearApplicationData();
            return;
        } else if (DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE == requestCode) {
            // Started with request code 1, the same value as REQUEST_CHANGE_PIN, so its result is
            // handled by that branch of onActivityResult.
            startActivityForResult(mLoginSuccessState.getStartIntent(this), 1);
        }else if (DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE == requestCode) {
            // Tries the store link first; if no app can open it, the web link is opened instead.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_android))));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.login_loginTypeSwedishBankID_installApp_url_market_label_web))));
            }
        } else if (DATA_FINGERPRINT_DIALOG_REQUEST_CODE == requestCode) {
            // Disables fingerprint login and then sets the flag to enable it again.
            FingerprintKeystoreManager.disableFingerprintLogin();
            FingerprintKeystoreManager.setFlagEnableFingerprintLogin();
        }
        super.questionOk(requestCode);
    }

    @Override
    public void questionCancelled(int requestCode) {
        // Declining the success dialog skips its extra step and goes straight to the start screen.
        if (DATA_SIGNING_FLOW_DIALOG_REQUEST_CODE == requestCode) {
            openStartActivity();
        } else if (DATA_FINGERPRINT_DIALOG_REQUEST_CODE == requestCode) {
            FingerprintKeystoreManager.disableFingerprintLogin();
        }
        super.questionCancelled(requestCode);
    }

    @Override
    public void alertOk(int requestCode) {
        super.alertOk(requestCode);
        // The notice hash is stored only when non-empty, so acknowledging a notice without a hash
        // saves nothing.
        if (requestCode == DATA_NOTIFICATION_DIALOG_REQUEST_CODE) {
            final String hashValue = getNotificationHashValue();
            if (!TextUtils.isEmpty(hashValue)) {
                PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                    @Override
                    public void edit(SharedPreferences.Editor editor) {
                        editor.putString(PreferenceUtils.PreferenceKeys.notificationDialogHash.name(), hashValue);
                    }
                });
            }
        }else{
            // Every other alert here is the update alert, so the activity finishes and opens the
            // update link.
            finish();
            Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            browserIntent.setData(Uri.parse(mGooglePlayUrl));
            startActivity(browserIntent);
        }
    }

    @Override
    public void onUserdataCleared() {
        refreshLoginFragment();
        updateChangeUserMenuItem();
    }

    @Override
    public void preferedAgreementMissing() {
        // The result comes back as REQUEST_AGREEMENT_SELECTION and tells the fragment an agreement
        // was chosen.
        startActivityForResult(AgreementsActivity.getLauncherIntent(this, true), REQUEST_AGREEMENT_SELECTION);
    }

    /**
     * Safe to call before the menu exists; it does nothing until adjustMenu has set the item.
     */
    public void updateChangeUserMenuItem() {
        if (mChangeUserMenuItem != null) {
            mChangeUserMenuItem.setVisible(LoginConfigurationProvider.getLoginConfiguration().getLoginState().isEnableChangeUser());
        }
    }

    /**
     * The fragment gets the back press first. RESULT_CANCELED is set whether or not the fragment
     * handled it.
     */
    @Override
    public void onBackPressed() {
        AbstractLoginFragment fragment = getLoginFragment();
        boolean handledBack = fragment != null && fragment.onBackPressed();
        if (!handledBack) {
            super.onBackPressed();
        }
        setResult(Activity.RESULT_CANCELED);
    }

    @Override
    public void onMustChangePin(String userName) {
        cancelProgressDialog();
        startActivityForResult(ChangePinActivity.getLaucherIntent(this, userName), REQUEST_CHANGE_PIN);
    }

    @Override
    public void onMustEnableApp(UserAndAgreement selectedAgreement) {
        cancelProgressDialog();
        startActivityForResult(EnableAppActivity.getLauncherIntent(this, selectedAgreement), REQUEST_ENABLE_APP);
    }

    @Override
    public void pageLoading(boolean loading) {
        if (loading) {
            showProgressBar();
        } else {
            hideProgressBar();
        }
    }

    @Override
    public void showBankIdNoProgressDialog(String text) {
        BankIdMobileLoginDialog dialog = BankIdMobileLoginDialog.newInstance(text);
        dialog.show(getSupportFragmentManager(), TAG_BANKID_NO_DIALOG);
    }

    @Override
    public void hideBankIdNoLoginProgressDialog() {
        final BankIdMobileLoginDialog dialog = (BankIdMobileLoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_BANKID_NO_DIALOG);
        // Dismisses with state loss allowed, and only while the activity is alive and not
        // finishing, so a late callback does not fail after state is saved.
        if(dialog != null && !isTaskActivityDestroyed() && !isFinishing()) {
            dialog.dismissAllowingStateLoss();
        }

    }

    @Override
    public void loginCancelled() {
        AbstractLoginFragment loginFragment = getLoginFragment();
        if (loginFragment != null) {
            loginFragment.cancelledByUser();
        }
    }

    @Override
    public void userMayCancel(boolean enabled) {
        BankIdMobileLoginDialog dialog = (BankIdMobileLoginDialog) getSupportFragmentManager().findFragmentByTag(TAG_BANKID_NO_DIALOG);
        if (dialog != null) {
            dialog.setUserMayCancel(enabled);
        }
    }

    @Override
    public void autoLoginFailed() {
        refreshLoginFragment();
    }

    @Override
    public void showDownloadBankIdDialog() {
        showConfirmationDialog(R.string.login_loginTypeSwedishBankID_installApp_title,
                R.string.login_loginTypeSwedishBankID_installApp_label_android,
                true,
                R.string.login_loginTypeSwedishBankID_installApp_action_android,
                DATA_CONFIRMATION_DIALOG_DOWNLOADBANKID_REQUEST_CODE);

    }

    /**
     * Retained worker found or created in onCreate and used by handleAction.
     */
    private OperationalStatusLaunchWorker mWorker;


    @Override
    public void onOperationalStatus(OperationalStatus operationalStatus) {
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.OPERATIONAL_STATUS), LoginActivity.this);
    }

    @Override
    public void onNormalStatus() {

    }

    @Override
    public void onWorkerStarted() {

    }

    @Override
    public void onWorkerDone() {

    }

    @Override
    public void onError() {
        StateMachine.handleNextState(StateMachine.getInstance().getCurrentState().process(StateMachine.Event.OPERATIONAL_STATUS), LoginActivity.this);
    }

    @Override
    public void handleAction(StateMachine.Action action) {
        switch (action) {
            case REFRESH_OPERATIONAL_STATUS:
                mWorker.getOperationalStatus(true);
                break;
        }
    }

    /**
     * Shows no dialog and gives no start intent, so onLoginSuccess goes straight to
     * openStartActivity.
     */
    public static class DefaultLoginSuccessState implements LoginSuccessState {
        @Override
        public boolean showDialog(final ActivityProvider dialogShower) {
            return false;
        }

        @Override
        public Intent getStartIntent(Context context) {
            return null;
        }
    }

    /**
     * Hook run after a successful login. When showDialog returns true, the dialog result decides
     * the next step, and getStartIntent supplies the activity started when the user confirms.
     */
    public interface LoginSuccessState {

        /** @return true if dialog is showed, false if not */
        boolean showDialog(final ActivityProvider dialogShower);

        Intent getStartIntent(Context context);
    }

}
