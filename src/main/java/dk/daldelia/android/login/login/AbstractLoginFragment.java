package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractTaskFragment;
import dk.daldelia.android.DefaultToast;
import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.BankDayService;
import dk.daldelia.android.integration.CoreService;
import dk.daldelia.android.integration.CustomException;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.launch.service.OperationalStatusService;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.Challenge;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.login.login.service.UserService;
import dk.daldelia.android.login.statemachine.StateMachine;
import dk.daldelia.android.model.login.LoginMethod;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.model.miscellanious.AppConfigurationModel;
import dk.daldelia.android.model.miscellanious.BankDaysResponse;
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel;
import dk.daldelia.android.pushmessage.MessageService;
import dk.daldelia.android.pushmessage.model.DeviceInformation;
import dk.daldelia.android.pushmessage.service.PushService;

import java.io.File;

import org.joda.time.DateTime;

/**
 * Abstract base class for common login fragments
 *
 */
public abstract class AbstractLoginFragment extends AbstractTaskFragment {

    private static final String TAG = AbstractLoginFragment.class.getSimpleName();
    /** Code to display dialog for changing PIN **/
    protected static final int STATUS_CHANGE_PIN = 5;
    protected UserAndAgreement[] mAgreements = null;
    protected LoginCallback mListener;
    private boolean mIsWaitingFor3rdPartyApp;


    /**
     * Sets the LoginCallback when the fragment is attached to the activity.
     *
     * @param activity
     *            the activity where the fragment will be attached
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        mListener = (LoginCallback) activity;
    }

    /**
     * Call when canceled by user
     */
    public void cancelledByUser() {

    }

    /**
     * Returns true if a 3rd Party app is launched that will return a result when finished
     */
    boolean isWaitingFor3rdPartyApp() {
        return mIsWaitingFor3rdPartyApp;
    }

    /**
     * Set when we launch an app and wait for that app to return a result
     */
    protected void setIsWaitingFor3rdPartyApp(final boolean isWaitingFor3rdPartyApp) {
        mIsWaitingFor3rdPartyApp = isWaitingFor3rdPartyApp;
    }

    /**
     * Prepare login using pin
     *
     * @param username
     * @param password
     */
    void preparePinLogin(final String username, final String password) {
        prepareLogin(new PrepareListener() {

            @Override
            public void onPrepareSucceded() {
                loginWithPin(username, password);
            }
        });
    }

    protected void showLoginProgressDialog() {
        showProgressDialog(R.string.login_loading_label);
    }

    /*
     * Prepare our login methods (pin) when the device is configured and
     * reachable. We need to check that the application can be accessed, setup
     * the challenge for the pin login in the back-end and fetch the widget
     * configuration.
     */
    void prepareLogin(final PrepareListener prepareListener) {

        running();
        showProgressDialog(R.string.login_loading_label);

        // Order of preparation: app configuration and version check, then widget configuration,
        // then the challenge, then the listener. A null configuration ends the chain silently with
        // no callback.
        CoreService.getAppConfiguration(new AbstractResponseListener<AppConfigurationModel>(this) {

            @Override
            public void success(AppConfigurationModel output) {
                if (output != null) {
                    if (validateAppVersion(output)) {
                        getWidgetConfiguration(prepareListener);
                    } else {
                        // A version below the required minimum reports the bank as blocked instead
                        // of going on with login.
                        mListener.onBankBlocked(output);
                    }
                }
            }

             @Override
            public void error(NetworkError networkError, AppConfigurationModel input) {
                super.error(networkError, input);
                loginFailed();
            }

             @Override
             public void done() {
                 super.done();
                 AbstractLoginFragment.this.stopped();
             };
        });
    }

    /*
     * Check version number of the application to see if we allow access
     */
    protected boolean validateAppVersion(AppConfigurationModel appConfigurationModel) {

        // Only a version below the required minimum rejects; an unknown package or a
        // NumberFormatException lets login go on.
        boolean valid = true;
        MobilebankApplication application = MobilebankApplication.getMobilbankApplication();

        try {
            PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            if (versionCode<appConfigurationModel.getRequiredMinVersionAndroid()) {
                // Dont login below reqiired version
                return false;
            }

        } catch (NumberFormatException e) {
            Log.w(TAG, "update version not valid", e);
        } catch (PackageManager.NameNotFoundException e) {
            // version unknown, allow login
            return true;
        }
        return valid;
    }

    void rememberUser(final String username, final String customerName, final boolean toRemember) {
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (toRemember) {
                    editor.putString(PreferenceUtils.PreferenceKeys.username.name(), username);
                    editor.putString(PreferenceUtils.PreferenceKeys.customerName.name(), customerName);
                } else {
                    editor.remove(PreferenceUtils.PreferenceKeys.username.name());
                    editor.remove(PreferenceUtils.PreferenceKeys.customerName.name());
                }
            }
        });
        
        // The state machine gets the logged in event even when the user is not remembered, because
        // only the stored name is conditional.
        StateMachine.getInstance().getCurrentState().process(StateMachine.Event.LOGGED_IN_SUCCESSFULLY);
    }

    abstract void loginFailed();

    protected void setupAgreement(final UserAndAgreement[] agreements) {
        Log.d(TAG,"mAgreements is null: ["+(agreements == null)+"]");
        showProgressDialog(R.string.login_loading_label);
        getMobilbankApplication().setAgreements(agreements);
        // The agreements given are stored on the application, but the agreement chosen comes from
        // the login configuration, not from that array.
        UserAndAgreement preferedAgreement = null;
        preferedAgreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        if (preferedAgreement == null) {
            mListener.preferedAgreementMissing();
        } else {
            getAgreement(preferedAgreement);
        }
    }

    protected void getAgreement(final UserAndAgreement prefAgreement) {
        showProgressDialog(R.string.login_loading_label);
        UserService.getAgreement(new AbstractResponseListener<AgreementConfiguration>(this) {


            public void success(AgreementConfiguration output) {
                finalizeLogin();
            }

            @Override
            public void error(NetworkError networkError, AgreementConfiguration input) {
                super.error(networkError, input);
                loginFailed();
            }

            // A missing or expired device token sends the user to enable the app for this
            // agreement instead of showing the generic error.
            @Override
            public void apiException(RestApiException e) {
                LoginApiExceptionWrapper wrapper = new LoginApiExceptionWrapper(e);
                switch (wrapper.getApiExceptionType()) {
                case DEVICE_TOKEN_NEEDED:
                case DEVICE_TOKEN_RENEWAL_NEEDED:
                    if (mListener != null) {
                        mListener.onMustEnableApp(prefAgreement);
                    }
                    break;
                default:
                    super.apiException(e);
                    break;
                }
            }

        }, prefAgreement);
    }

    /**
     * The agreements argument is not used; the result always comes from the login configuration.
     */
    protected UserAndAgreement getPreferredAgreement(UserAndAgreement[] agreements) {

        UserAndAgreement preferedAgreement = null;

        preferedAgreement = LoginConfigurationProvider.getLoginConfiguration().getPreferredAgreement();
        return preferedAgreement;
    }

    public void agreementSelected() {

        finalizeLogin();
    }

    /**
     * this method performs sync of device information and push service token if
     * needed
     */
    private void finalizeLogin() {
        // The message token refresh is asynchronous, so its result is not awaited here; when it
        // lands, registration continues the chain toward the bank days step. When it fails, the
        // chain goes on without it, as after a failed registration.
        final DeviceInformation deviceInformation = new DeviceInformation();
        boolean deviceInformationSyncNeeded = deviceInformation.syncRequired();
        boolean messageServiceTokenSyncNeeded = shouldSyncMessageServiceToken();
        if (shouldSyncMessageServiceToken()) {
	        PushService.refreshMessageServiceToken(new OnSuccessListener<InstanceIdResult>() {
				@Override
				public void onSuccess(InstanceIdResult instanceIdResult) {
					PushService.setMessageServiceToken(instanceIdResult.getToken());
					registerMessageServiceToken(deviceInformation);
				}
			}).addOnFailureListener(new OnFailureListener() {
				@Override
				public void onFailure(Exception e) {
					afterMessageServiceToken(deviceInformation);
				}
			});
        }
        // While the token is synced, its registration's done() syncs the device information after it.
        if (deviceInformationSyncNeeded && !messageServiceTokenSyncNeeded) {
            setDeviceInformation(deviceInformation);
        }
        // Bank days are loaded directly only when neither sync runs; otherwise the done() of the
        // token registration or device update calls initBankDaysHandler, so each path reaches
        // completeLogin exactly once.
        if (!deviceInformationSyncNeeded && !messageServiceTokenSyncNeeded) {
            initBankDaysHandler();
        }

    }

    /**
     * Returns true if the message service token needs to be synced
     *
     * This default implementation can be overridden by subclasses if they want
     * to skip this
     *
     */
    protected boolean shouldSyncMessageServiceToken() {
        return PushService.syncRequired();
    }


    /**
     * This method gets and sets bank days
     *
     */
    protected void initBankDaysHandler() {

        BankDayService.initBankDaysHandler(new AbstractResponseListener<BankDaysResponse>(this) {

            @Override
            public void success(BankDaysResponse output) {
                completeLogin();
            }

            @Override
            public void error(NetworkError networkError, BankDaysResponse input) {
                super.error(networkError, input);
                loginFailed();
            }

        });
    }

    /**
     * Register the token for the push message service server side
     */
    private void registerMessageServiceToken(final DeviceInformation deviceInformation) {
        // Only one tracked request runs at a time; if another is still running this call returns
        // and nothing continues the chain from here.
        if (isRunning()) {
            return;
        }
        running();

        PushService.registerMessageServiceToken(new AbstractResponseListener<Void>(this) {

        	@Override
        	public void success(Void output) {
        		// intentially empty
        	}

        	@Override
        	public void error(NetworkError networkError, Void input) {
        		// intentially empty
        	}

        	// Runs on success and on error alike, so a failed registration still moves on to the
        	// device sync or bank days and does not block login.
        	@Override
        	public void done() {
        		super.done();
        		AbstractLoginFragment.this.stopped();
        		afterMessageServiceToken(deviceInformation);
        	}
        }, MessageService.FCM);
    }

    /**
     * The step after the message token, registered or not: the device sync if needed, else bank
     * days. Checked here because setDeviceInformation is skipped in finalizeLogin while the token
     * is synced, leaving the device sync to be done after it.
     */
    private void afterMessageServiceToken(final DeviceInformation deviceInformation) {
        if (deviceInformation.syncRequired()) {
            setDeviceInformation(deviceInformation);
        } else {
            initBankDaysHandler();
        }
    }

    /**
     * Send the device information to the server
     */
    private void setDeviceInformation(final DeviceInformation deviceInformation) {
        // Returns without syncing if another tracked request is running, which happens when
        // finalizeLogin reaches here while the token registration is still active.
        if (isRunning()) {
            return;
        }
        running();

        PushService.updateDeviceInformation(new AbstractResponseListener<Void>(this) {

        	@Override
        	public void success(Void output) {
        		// Device information is stored only after the server accepts it, so a failed send
        		// leaves syncRequired true and it is sent again at the next login.
        		deviceInformation.saveToSharedPreferences();
        	}

        	@Override
        	public void error(NetworkError networkError, Void input) {

        	}

        	// Bank days load whatever the outcome, so a failed device update never stops the
        	// login.
        	@Override
        	public void done() {
        		super.done();
        		AbstractLoginFragment.this.stopped();
        		initBankDaysHandler();
        	}
        }, deviceInformation);
    }

    /**
     * Clears the user data on the device so that it contains no leftovers
     * from the application state before (ie. account list etc..) when data
     * related to the user is fetched on the login screen.
     */
    public void clearApplicationData() {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected void onPreExecute() {
                runAndShowProgressIndicator();
            };

            @Override
            protected Void doInBackground(Void... params) {

                try {
                    getMobilbankApplication().setPreferredAgreement(null, null);
                    File cache = getActivity().getCacheDir();
                    File appDir = new File(cache.getParent());
                    if (appDir.exists()) {
                        // Everything under the app data directory is removed except the lib and
                        // launch image folders. If list() returns null the loop throws, and the
                        // catch below logs it.
                        String[] children = appDir.list();
                        for (String s : children) {
                            if (!s.equals("lib") && !s.equals("app_launch_images_filesystem")) {
                                deleteDir(new File(appDir, s));
                                Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
                            }
                        }
                    }
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            // Only preference keys marked wipeable are removed, so keys without
                            // that flag survive a data clear.
                            for (PreferenceUtils.PreferenceKeys key : PreferenceUtils.PreferenceKeys.values()) {
                                if (key.isWipeable) {
                                    editor.remove(key.name());
                                }
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w(TAG, "problem deleting userdata", e);
                }
                return null;
            };

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after the wipe, even when the wipe threw, so the
                // progress indicator is always hidden.
                super.onPostExecute(result);
                AbstractLoginFragment.this.stopAndHideProgressIndicator();
                onUserDataCleared();
            };
        }.execute();

    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // Children are deleted before their parent because a directory must be empty before
            // delete() succeeds; the first failure stops the walk and returns false.
            for (int i = 0; i < children.length; i++) {

                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    void onUserDataCleared() {
        mListener.onUserdataCleared();
    }

    /**
     * Perform login with user pin.
     *
     * @param username
     * @param password
     */
    private void loginWithPin(final String username, final String password) {
        running();
        LoginService.login(new AbstractResponseListener<UserAndAgreement[]>(this) {

            @Override
            public void success(final UserAndAgreement[] output) {
                // An empty or null result skips storing the user but still records the PIN method
                // and goes on to setupAgreement with that result.
                if (output != null && output.length != 0) {
                    DateTime lastLogon = output[0].getLastLogon();
                    if (lastLogon != null) {
                        final String previousLoginTxt = getString(R.string.login_previousLogin_label_android,
                                MobilebankConfiguration.getInstance().formatDate(lastLogon.toDate()),
                                MobilebankConfiguration.getInstance().formatTime(lastLogon.toDate()));
                        // The previous login toast is hidden in screenshot mode so captured
                        // screens show no login time.
                        if (!getResources().getBoolean(R.bool.screenshotMode)) {
                            DefaultToast.createText(getActivity(), previousLoginTxt, Toast.LENGTH_LONG).show();
                        }
                    }

                    // set count of failed logins to 0
                    if (isRememberUser()) {
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                // The key is the failed count key name followed by the username,
                                // for example user "abc" gives "lastLoginFailedCountabc", so each
                                // user keeps a separate counter.
                                editor.putInt(getLastLoginCountKey(username), 0);

                            }
                        });
                    }

                    /*
                     * Set currentCustomer and user to the MobilebankApplication so a successful login the application is in
                     * a state where it is currently logged in
                     */
                    MobilebankApplication.getMobilbankApplication().setCurrentUsername(username);
                    MobilebankApplication.getMobilbankApplication().setCurrentCustomername(output[0].getUserName());
                    rememberUser(username, output[0].getUserName(), isRememberUser());
                }
                MobilebankApplication.getMobilbankApplication().setCurrentLoginMethod(LoginMethod.PIN);
                AbstractService.getSessionHandler().setLoginType(LoginType.SSN);
                setupAgreement(output);
            }

            @Override
            public void apiException(RestApiException e) {
                // The base handling runs first, then the CHANGE_PIN case keeps the password so the
                // change PIN screen can use it.
                super.apiException(e);
                LoginApiExceptionWrapper wrapper = new LoginApiExceptionWrapper(e);
                switch (wrapper.getApiExceptionType()) {
                case CHANGE_PIN:
                    MobilebankApplication.getMobilbankApplication().setCurrentUsername(username);
                    mListener.onMustChangePin(password);
                    break;
                default:
                    // No custom exception to thrown to user
                    loginFailed();
                    break;
                }
            }

            @Override
            public void error(NetworkError networkError, UserAndAgreement[] input) {
                CustomException customException = new CustomException(networkError);
                customException.setTitle(R.string.login_user_error_genericTitle);
                super.error(customException, input);
                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                AbstractLoginFragment.this.stopped();
            }

            private String getLastLoginCountKey(String username) {
                return PreferenceUtils.PreferenceKeys.lastLoginFailedCount.name() + username;
            }

        }, username, password);
    }
    
    abstract boolean isRememberUser();
    
    abstract void resetRememberUser();

    /**
     * Callbacks that the login fragment uses when needed.
     *
     */
    public interface LoginCallback {

        /**
         * Called if login should show that app is blocked.
         */
        void onBankBlocked(AppConfigurationModel appConfigurationModel);

        /**
         * Login method to allow parent to run after processing of response.
         */
        void onLoginSuccess();

        /**
         * User is prompted to change pin
         */
        void onMustChangePin(final String newPin);

        void pageLoading(boolean isLoading);

        /**
         * called when user data has been wiped from the device
         */
        void onUserdataCleared();

        void preferedAgreementMissing();


        /**
         * Called when login is OK but user has not enabled an app Link user to
         * a device
         */
        void onMustEnableApp(UserAndAgreement prefAgreement);

    }

    /**
     * Retrieve the widget configuration and secret.
     */
    public void getWidgetConfiguration(final PrepareListener prepareListener) {
        OperationalStatusService.getWidgetConfiguration(new AbstractResponseListener<WidgetServiceConfigurationModel>(this) {

            @Override
            public void success(final WidgetServiceConfigurationModel output) {
                // Do nothing here, the service will store the secret and widget
                // config in shared preference instead
            }

            @Override
            public void error(NetworkError networkError, WidgetServiceConfigurationModel input) {
            }

            // The challenge is fetched once the widget request finishes, whether it succeeded or
            // failed.
            @Override
            public void done() {
                super.done();
                getChallenge(prepareListener);
            }
        });
    }

    public void getChallenge(final PrepareListener prepareListener) {
        LoginService.getChallenge(new AbstractResponseListener<Challenge>(this) {

            @Override
            public void success(final Challenge output) {
            }

            @Override
            public void error(NetworkError networkError, Challenge input) {
            }

            // The prepare listener is called even when the challenge request failed, so the login
            // step always follows preparation.
            @Override
            public void done() {
                super.done();
                prepareListener.onPrepareSucceded();
            };
        });
    }


    @Override
    protected final boolean doRetain() {
        return false;
    }

    /**
     * Back presses are not consumed by the login.
     *
     * @return false so the back press is handled further
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Called when returning from the change pin page, on back press or when
     * the pin has been changed
     */
    public void pinChanged() {
        // Agreements stored on the application come first; the field is used only when the
        // application has none.
        UserAndAgreement[] agreements = (UserAndAgreement[]) getMobilbankApplication().getAgreements();
        if (agreements != null) {
            setupAgreement(agreements);
        } else {
            setupAgreement(mAgreements);
        }
    }

    interface PrepareListener {
        void onPrepareSucceded();
    }

    protected void completeLogin() {
        mListener.onLoginSuccess();
    }

}
