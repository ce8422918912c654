/*
 * Runs a Swedish BankID login on top of the shared login chain. startLogin first checks that some
 * installed app can handle the BankID intent. prepareLogin then runs the app configuration, widget
 * and challenge steps, after which seBankIdPrepare asks the back end to prepare and launches the
 * BankID app. On success the ssn is kept in mSsn and the waiting flag is set, so the next onResume
 * clears the flag and calls bankIdCollect, which fetches users and agreements and hands them to
 * setupAgreement. Remember-user and message token sync are switched off here, and a failed login
 * only cancels the progress dialog.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

/**
 * Login fragment which handles bankid login in SE.
 *
 *
 */
public abstract class AbstractLoginFragmentSE extends AbstractLoginFragment  {

    /**
     * Null until a prepare call succeeds; bankIdCollect and getmSsn read it afterwards, so collect
     * relies on prepare having run first.
     */
    private String mSsn;
    private Callback callback;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // The hosting activity must implement both LoginCallback (cast in the super call) and
        // Callback, or this cast throws ClassCastException.
        callback = (Callback)activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs when the BankID app returns, and the flag limits collect to once per
        // launch; clearing it before collecting stops a later resume from collecting again.
        if (isWaitingFor3rdPartyApp()) {
            setIsWaitingFor3rdPartyApp(false);
            bankIdCollect();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
         
        final View root = inflater.inflate(R.layout.login_fragment_se, container, false);

        return root;
    }
  
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(!isBankIdInstalledOnDevice(getActivity())){
        	callback.showDownloadBankIdDialog();
        }
    }

    protected void startLogin(final String ssn) {
    	
		if (isBankIdInstalledOnDevice(getActivity())) {
			prepareSEBankIdLogin(ssn);
		} else {
			Toast.makeText(getActivity(), R.string.login_bisaNotInstalled_label, Toast.LENGTH_SHORT).show(); 
		}

    }


    /**
     * Prepares the login and, once the preparation has succeeded, starts the
     * bankid login for the given ssn.
     *
     * @param ssn
     */
    void prepareSEBankIdLogin(final String ssn) {

        prepareLogin(new PrepareListener() {

            @Override
            public void onPrepareSucceded() {
                seBankIdPrepare(ssn);
            }
        });

    }

    private void seBankIdPrepare(final String ssn) {
        running();


        LoginService.bankIdPrepare(new AbstractResponseListener<BankIdLoginPrepareResponse>(this) {

            @Override
            public void success(final BankIdLoginPrepareResponse output) {
                mSsn = ssn;
                // The shared static intent is launched with request code 0, and the flag is set
                // right after so the resume that follows the BankID app triggers bankIdCollect.
                startActivityForResult(bisaIntent, 0);
                setIsWaitingFor3rdPartyApp(true);
            }

            @Override
            public void error(NetworkError networkError, BankIdLoginPrepareResponse input) {
                super.error(networkError, input);
                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                AbstractLoginFragmentSE.this.stopped();
            }

        },ssn);
    }

    /**
     * Perform bankid login and retrieve relevant information on successful
     * login.
     */
    void bankIdCollect() {
        running();
        LoginService.bankIdCollect(new AbstractResponseListener<UserAndAgreement[]>(this) {

            @Override
            public void success(final UserAndAgreement[] output) {
                // register session type
                AbstractService.getSessionHandler().setLoginType(LoginType.BANKID_SE);

                // With isRememberUser false here, rememberUser removes any stored username and
                // customer name, and it also sends LOGGED_IN_SUCCESSFULLY to the state machine
                // before the agreement setup.
                rememberUser(mSsn, output[0].getUserName(), isRememberUser());
                setupAgreement(output);
            }

            @Override
            public void error(NetworkError networkError, UserAndAgreement[] input) {
                super.error(networkError, input);
                loginFailed();
            }

            @Override
            public void done() {
                super.done();
                AbstractLoginFragmentSE.this.stopped();
            }

        } ,mSsn);
    }

    /** Intent that opens the BankID app */
    public final static Intent bisaIntent;
    static {
        // Built once when the class loads; the same instance is used for the install check and for
        // the launch in seBankIdPrepare.
        bisaIntent = new Intent();
        bisaIntent.setPackage("com.bankid.bus");
        bisaIntent.setAction(Intent.ACTION_VIEW);
        bisaIntent.addCategory(Intent.CATEGORY_BROWSABLE);
        bisaIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bisaIntent.setType("bankid");
        bisaIntent.setData(Uri.parse("bankid://www.bankid.com?redirect=null"));

    }

    /** returns a new bankId intent, so we can safely modify it outside this class*/
    public static Intent getBisaIntent() {
        // The Intent copy constructor gives callers their own instance, so changes to it leave the
        // shared bisaIntent as it is.
        return new Intent(bisaIntent);
    }

    /** checks if bankid is installed on the device*/
    public static boolean isBankIdInstalledOnDevice(final Context context) {
      // resolveActivity returns null when no installed activity matches the package, action,
      // categories, type and data set above.
      return context.getPackageManager().resolveActivity(bisaIntent, 0) != null;
    }

    @Override
    void loginFailed() {
        // On login failed, which can be caused by user cancelation of flow, makes sure that we hide progress dialog
    	cancelProgressDialog();
    	

    }

    /**
     * Maps keypad presses onto a numeric input widget: pressing 4 appends "4", the secondary key
     * deletes, a long secondary press resets the input, and a long numeric press does nothing.
     */
    protected static abstract class AbstractKeyboardListener implements NumericKeyboard.OnNumberPressedListener {

        private final AbstractNumericInputWidget passcodeWidget;

        protected AbstractKeyboardListener(final AbstractNumericInputWidget passcodeWidget) {
            this.passcodeWidget = passcodeWidget;
        }

        @Override
        public void onNumericPressed(final int number, final String swedish, final String english) {
            passcodeWidget.appendValue(String.valueOf(number));
        }

        @Override
        public void onSecondaryPressed() {
            passcodeWidget.delete();
        }

        @Override
        public void onSecondaryLongPressed() {
            passcodeWidget.resetInput();
        }

        @Override
        public void onNumericLongPressed(final int number, final String swedish, final String english) {
            // NOP
        }


    }
    
    protected String getmSsn() {
        return mSsn;
    }
    public interface Callback {

        void showDownloadBankIdDialog();
        
    }
    
    /**
     * Returning false means each BankID login wipes the remembered user rather than storing it.
     */
    @Override
    boolean isRememberUser() {
        return false;
    }

    @Override
    void resetRememberUser() {
    }

    /**
     * Returning false makes finalizeLogin skip the token refresh and go straight to the device
     * sync, or to bank days when no sync is needed.
     */
    @Override
    protected boolean shouldSyncMessageServiceToken() {
        return false;
    }

}
