/*
 * Lets the user pick one of three login methods, BANKID_NO, BANKID2_NO or SSN, and then runs the
 * chosen one. A ViewSwitcher shows the method selector as child 0 and the chosen form as child 1;
 * a login method remembered in preferences, or one passed as a fragment argument, opens the form
 * directly. For SSN and BANKID_NO a numeric keyboard feeds digits to whichever field
 * getWidgetForInput picks, and a valid last field submits on its own: SSN goes to preparePinLogin,
 * while BANKID_NO runs prepareLogin, a prepare request, Timer-driven collect polls and finally an
 * agreements fetch. BANKID2_NO instead loads a web client whose custom-scheme redirect triggers
 * prepareLogin and then bankId2Collect. Both bank flows end in agreement setup or in a PIN
 * question whose two buttons use the shared mAgreements, and the host activity, through Callback,
 * shows the progress dialog and controls cancelling.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.configuration.BankConfiguration;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.NetworkErrorUnknown;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.LoginConfigurationProvider;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.LogonBankIdMobileRequest;
import dk.daldelia.android.login.login.model.LogonBankIdMobileStatus;
import dk.daldelia.android.login.login.model.LogonPrepareBankIdMobile;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.model.login.LoginType;
import dk.daldelia.android.ui.NumericInputEditText;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.springframework.http.HttpHeaders;

public class LoginFragmentNO extends AbstractLoginFragment {

    private static final String TAG = "LoginFragmentNO";

    /**
     * Key for the optional login type in the fragment arguments, prefixed with the class name to
     * keep it apart from other keys in the same Bundle. getInstance(LoginType) writes it and
     * getLoginType reads it back, getting null when the no-argument factory was used.
     */
    private static final String DATA_LOGIN_TYPE = LoginFragmentNO.class.getName() + "DATA_LOGIN_TYPE";

    /** Specified delay for bankid polling */
    private static final long BANKID_INITIAL_DELAY = 8000;

    /** Specify retry after delay for bankid polling */
    private static final long BANKID_RETRY_DELAY = 3000;

    /** Specify retry attempts for bankid polling */
    private static final long BANKID_RETRY_COUNT = 40;

    /**
     * Host contract: onAttach casts the activity to this interface, so any activity hosting the
     * fragment must implement it or attaching fails with a ClassCastException. The fragment uses
     * it to show and hide the merchant-reference progress dialog, to toggle whether the user may
     * cancel while a collect request is in flight, and to refresh the change-user menu item after
     * returning to the selector.
     */
    interface Callback {
        void showBankIdNoProgressDialog(String merchantReference);

        void hideBankIdNoLoginProgressDialog();

        void userMayCancel(boolean mayCancel);

        void updateChangeUserMenuItem();
    }

    private Callback mCallback;

    /**
     * In the BANKID_NO form this field holds the mobile number: setupLoginTypeView fills it from
     * the mobileNumber preference and the collect success path saves its input under that key.
     */
    private NumericInputEditText mBankIdSSNWidget;
    private NumericInputEditText mBankIdBirthdayWidget;
    private NumericInputEditText mSSNWidget;
    private NumericInputEditText mPasscodeWidget;

    /**
     * Task most recently scheduled on mTimer; its count is the number of retries that came before
     * it, which apiException compares against BANKID_RETRY_COUNT.
     */
    private LoginTimerTask mLoginTimerTask;
    /**
     * Set by cancelledByUser and cleared whenever a new prepare starts; the timer task reads it
     * inside its posted runnable, so a poll that is already due is dropped after a cancel.
     */
    private boolean cancelledByUser;
    private NumericKeyboard mKeyboard;

    private View mLoginTypeBankId;
    private View mLoginTypeBankId2;
    private View mLoginTypeSSN;
    private WebView bankIdWebView;
    private BankConfiguration conf = MobilebankConfiguration.getInstance();
    /**
     * Field initializers run in declaration order, so conf must stay above this line; the URL is
     * fixed at construction from the configuration's base URL and name and is later loaded by
     * initializeWebViewAndLoadWebviewStart.
     */
    private final String bankId2Url = conf.getBaseURL() + "/" + conf.getName() + "/logon/bankidjs/getLogonWebClient/v1";

    private LoginType mLoginType;
    private ViewSwitcher mViewSwitcher;
    /**
     * True only while setupLoginTypeView prefills fields; the primary-button handler checks it, so
     * a prefilled valid birthday, which fires the auto-click listener, cannot start a BANKID_NO
     * login by itself.
     */
    private boolean settingUpView;

    /**
     * Daemon timer created for each BANKID_NO prepare, so its thread does not keep the process
     * alive; cancelledByUser cancels it, discarding the pending poll.
     */
    private Timer mTimer = null;
    CheckBox mCheckboxRemember = null;
    private TextView mLoginText;
    private View mPinQuestion;

    Button mButtonBankId = null;
    Button mButtonBankId2 = null;
    Button mButtonSSN = null;
    Button mButtonNO = null;
    Button mButtonOK = null;
    ScrollView mScrollView = null;

    /**
     * Username stored by an earlier remembered login, or null. When set, the SSN field is skipped
     * when choosing the focus target and, if it has 11 characters, it is shown masked.
     */
    String mSavedUsername = null;

    /**
     * Polling schedule: the first task (count 0) fires BANKID_INITIAL_DELAY after the prepare
     * succeeds, and each BANKID_RETRY answer schedules a copy with count + 1 after
     * BANKID_RETRY_DELAY while count < BANKID_RETRY_COUNT. That allows at most 40 retries, 41
     * collect calls in all, and 8 s + 40 × 3 s = 128 s of scheduled waiting before the timeout
     * error.
     */
    private class LoginTimerTask extends TimerTask {
        Handler handler;

        final int count;

        private LoginTimerTask() {
            // A Handler built with no arguments binds to the looper of the thread constructing it,
            // so the collect call runs on that thread and not on the Timer's own background
            // thread.
            this.handler = new Handler();
            this.count = 0;
        }

        private LoginTimerTask(LoginTimerTask old) {
            this.handler = new Handler();
            this.count = old.count + 1;
        }

        @Override
        public void run() {
            // run executes on the Timer thread and only posts the work; cancelledByUser is read
            // again when the posted runnable runs, so a cancel that lands between the timer firing
            // and the post being handled still stops the poll.
            handler.post(new Runnable() {
                public void run() {
                    if (cancelledByUser) {
                        return;
                    }

                    bankIdMobileCollect();
                }
            });
        }
    }

    public LoginFragmentNO() {
    }

    /**
     * With no login type argument the fragment stays on the selector unless a remembered login
     * method is stored in preferences.
     */
    public static LoginFragmentNO getInstance() {
        LoginFragmentNO fragment = new LoginFragmentNO();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public static LoginFragmentNO getInstance(LoginType loginType) {
        LoginFragmentNO fragment = new LoginFragmentNO();
        Bundle args = new Bundle();
        args.putSerializable(DATA_LOGIN_TYPE, loginType);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mCallback = (Callback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.login_prepare_fragment_no, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mCheckboxRemember = (CheckBox) findViewById(R.id.checkBoxRememberMe);
        mLoginTypeBankId = findViewById(R.id.loginTypeBankId);
        mLoginTypeBankId2 = findViewById(R.id.loginTypeBankId2);
        mLoginText = (TextView) findViewById(R.id.loginLabel);
        mPinQuestion = findViewById(R.id.pinQuestion);
        mLoginTypeSSN = findViewById(R.id.loginTypeSSN);
        bankIdWebView = (WebView) findViewById(R.id.fragmentWebView);

        mButtonBankId = (Button) findViewById(R.id.buttonBankId);
        mButtonBankId2 = (Button) findViewById(R.id.buttonBankId2);
        mButtonSSN = (Button) findViewById(R.id.buttonSSN);
        mButtonNO = (Button) findViewById(R.id.buttonNO);
        mButtonOK = (Button) findViewById(R.id.buttonOK);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);

        // Child 0 of this switcher is the login-type selector and child 1 is the chosen form;
        // setLoginType moves forward with showNext and goToSelector moves back with showPrevious.
        mViewSwitcher = (ViewSwitcher) getView().findViewById(R.id.viewSwitcher);

        mButtonBankId.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoginType(LoginType.BANKID_NO);
            }
        });
        mButtonBankId2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoginType(LoginType.BANKID2_NO);
            }
        });
        mButtonSSN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoginType(LoginType.SSN);
            }
        });

        mButtonNO.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // mAgreements was stored before the PIN question was shown, so declining the question
            // goes straight to agreement setup with those agreements.
            setupAgreement(mAgreements);
          }
        });
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Accepting the PIN question hands control to the listener's PIN-change flow
                // instead of agreement setup.
                mListener.onMustChangePin(null);
            }
        });

        // Both keyboard action buttons start disabled; the input listeners below enable delete
        // when a field has text and the primary button when the last field of a form is valid.
        mKeyboard = (NumericKeyboard) findViewById(R.id.numericKeyboard);
        mKeyboard.getSecondaryButton().setText(R.string.app_delete_action);
        mKeyboard.getSecondaryButton().setEnabled(false);
        mKeyboard.getPrimaryButton().setEnabled(false);

        mKeyboard.setListener(new NumericKeyboard.OnNumberPressedListener() {

            @Override
            public void onPrimaryPressed() {
                String username;
                // A remembered username takes precedence over what the SSN field shows, which for
                // an 11-character saved username is only the masked form.
                if (mSavedUsername != null) {
                    username = mSavedUsername;
                }
                else {
                    username = mSSNWidget.getInput();
                }

                // Every type other than SSN reaches the BANKID_NO prepare branch;
                // setupLoginTypeView hides the keyboard for BANKID2_NO.
                if (LoginType.SSN == mLoginType) {
                    preparePinLogin(username, mPasscodeWidget.getInput());
                } else if (!settingUpView) {
                    // The request takes the birthday first and the mobile-number field second.
                    LogonBankIdMobileRequest logonBankIdMobileRequest =
                        new LogonBankIdMobileRequest(mBankIdBirthdayWidget.getInput(), mBankIdSSNWidget.getInput());
                    bankIdMobileLoginPrepare(logonBankIdMobileRequest);
                }

            }

            @Override
            public void onSecondaryPressed() {
                // The delete target can differ from the focus target: for SSN it is the passcode
                // as soon as that has any digit, even while the SSN is still incomplete.
                NumericInputEditText inputWidget = getInputForDelete();
                inputWidget.delete();
                inputWidget.requestFocus();
            }

            @Override
            public void onSecondaryLongPressed() {
                // A long press clears every field at once and then re-applies the masked saved
                // username.
                resetAllInput();
            }

            @Override
            public void onNumericPressed(int result, String symbol, String letters) {
                getWidgetForInput().appendValue(String.valueOf(result));
                // The second call re-evaluates the target after the digit was added: if that digit
                // makes the SSN valid, the first call returned mSSNWidget but this one returns
                // mPasscodeWidget, so focus moves on to the next field.
                getWidgetForInput().requestFocus();
            }

            @Override
            public void onNumericLongPressed(int result, String symbol, String letters) {
                // do nothing here
            }
        });

        mSSNWidget = (NumericInputEditText) findViewById(R.id.ssnWidget);
        mSSNWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Delete is enabled only while this field has content.
                mKeyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        mPasscodeWidget = (NumericInputEditText) findViewById(R.id.passcodeWidget);

        mPasscodeWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // A valid passcode submits the login at once through the primary button when
                // accessibility services are off; with them on, the form only scrolls to the
                // bottom so the user can reach and press the button.
                boolean valid = mPasscodeWidget.isInputValid();
                mKeyboard.getPrimaryButton().setEnabled(valid);
                if (valid) {
                    if (!AccessibilityHelper.isAccessibilityEnabled(getContext())) {
                        mKeyboard.getPrimaryButton().callOnClick();
                    }
                    else {
                        mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                    }
                }
            }
        });

        mBankIdBirthdayWidget = (NumericInputEditText) findViewById(R.id.bankIdBirthdayWidget);

        mBankIdBirthdayWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                // Same auto-submit as the passcode: a valid birthday, the second BANKID_NO field,
                // triggers the prepare unless settingUpView is true.
                boolean valid = mBankIdBirthdayWidget.isInputValid();
                mKeyboard.getPrimaryButton().setEnabled(valid);
                if (valid) {
                    if (!AccessibilityHelper.isAccessibilityEnabled(getContext())) {
                        mKeyboard.getPrimaryButton().callOnClick();
                    }
                    else {
                        mScrollView.smoothScrollTo(0, mScrollView.getHeight());
                    }
                }
            }
        });

        mBankIdSSNWidget = (NumericInputEditText) findViewById(R.id.bankIdSSNWidget);
        mBankIdSSNWidget.setOnInputChangedListener(new NumericInputEditText.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                mKeyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        // A remembered login method wins over the fragment argument; with neither, mLoginType
        // stays null and the selector remains shown.
        mLoginType = LoginType.valueOfNullSafe(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.loginMethod, null));
        mSavedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);
        if (mLoginType == null) {
            mLoginType = getLoginType();
        }
        if (mLoginType != null) {
            setupLoginTypeView();
            // setDisplayedChild jumps to the form without the slide animations that setLoginType
            // sets up.
            mViewSwitcher.setDisplayedChild(1);
        }
        setupBankIdType();
        setupLoginText();


        // Focuses the first field still needing input; with a null login type this resolves
        // through the else branch of getWidgetForInput to the SSN or passcode field.
        getWidgetForInput().requestFocus();

    }

    private void setupBankIdType() {
        // Which of the two bank buttons appears comes from the login configuration: with the
        // BankId2 flag on, only the web-based option is offered.
        LoginActivity.State loginState = LoginConfigurationProvider.getLoginConfiguration().getLoginState();
        if (loginState.isNOBankId2Enabled()) {
            mButtonBankId.setVisibility(View.GONE);
            mButtonBankId2.setVisibility(View.VISIBLE);
            //Make sure I am not running the same webview process on bankid with a new id
            bankIdWebView.stopLoading();
            bankIdWebView.loadUrl("about:blank");
        } else {
            mButtonBankId.setVisibility(View.VISIBLE);
            mButtonBankId2.setVisibility(View.GONE);
        }
    }

    private void setupLoginText() {
        LoginActivity.State loginState = LoginConfigurationProvider.getLoginConfiguration().getLoginState();
        // An empty default lets TextUtils.isEmpty cover both a missing and an empty saved
        // username.
        String savedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, "");
        // The label is replaced only for this one login state and only before any username has
        // been remembered; otherwise the layout's own text stays.
        if (loginState.equals(LoginState.EIKACREDIT) && TextUtils.isEmpty(savedUsername)) {
            mLoginText.setText(R.string.login_page_eikaCredit_naf_two_label);
        }
    }

    /**
     * Returns the field that should receive the next digit. For BANKID_NO the mobile-number field
     * is current until its input is valid, and after that, or whenever a username is saved, the
     * birthday field is. Every other type, null included, uses the SSN field the same way with the
     * passcode as the second field.
     */
    private NumericInputEditText getWidgetForInput() {
        if (LoginType.BANKID_NO == mLoginType) {
            if (!mBankIdSSNWidget.isInputValid() && TextUtils.isEmpty(mSavedUsername)) {
                return mBankIdSSNWidget;
            } else {
                return mBankIdBirthdayWidget;
            }

        } else {
            if (!mSSNWidget.isInputValid() && TextUtils.isEmpty(mSavedUsername)) {
                return mSSNWidget;
            } else {
                return mPasscodeWidget;
            }
        }
    }

    /**
     * Picks the field that delete acts on by content rather than validity: the second field is
     * chosen as soon as it is non-empty or a username is saved, otherwise the first.
     */
    private NumericInputEditText getInputForDelete() {
        if (LoginType.BANKID_NO == mLoginType) {
            if (TextUtils.isEmpty(mBankIdBirthdayWidget.getInput()) && TextUtils.isEmpty(mSavedUsername)) {
                return mBankIdSSNWidget;
            } else {
                return mBankIdBirthdayWidget;
            }

        } else {
            if (!TextUtils.isEmpty(mPasscodeWidget.getInput()) || !TextUtils.isEmpty(mSavedUsername)) {
                return mPasscodeWidget;
            } else {
                return mSSNWidget;
            }
        }
    }

    private void resetAllInput() {
        mSSNWidget.resetInput();
        mPasscodeWidget.resetInput();

        mBankIdSSNWidget.resetInput();
        mBankIdBirthdayWidget.resetInput();

        // An 11-character saved username is shown as its first six characters plus five asterisks,
        // so "12345678901" becomes "123456*****" at the same length; the checkbox becomes
        // invisible but keeps its layout space.
        if (mSavedUsername != null && mSavedUsername.length() == 11) {
            String hash = mSavedUsername.substring(0,6) + "*****";
            mSSNWidget.appendValue(hash);
            mCheckboxRemember.setVisibility(View.INVISIBLE);
        }

        getWidgetForInput().requestFocus();
    }

    private void setLoginType(LoginType newLoginType) {
        // Inputs are cleared before the type changes so digits typed for one method never carry
        // into another.
        resetAllInput();

        mLoginType = newLoginType;

        setupLoginTypeView();
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left));
        // Moves forward to child 1, the form, with a right-to-left slide.
        mViewSwitcher.showNext();

        getWidgetForInput().requestFocus();
    }

    private LoginType getLoginType() {
        // Null when the fragment was created with the no-argument getInstance.
        return (LoginType) getArguments().getSerializable(DATA_LOGIN_TYPE);
    }

    @Override
    void rememberUser(final String username, final String customerName, final boolean rememberMe) {
        // Stores the login method name only when the user chose to be remembered, which is what
        // lets onActivityCreated skip the selector next time; when rememberMe is true mLoginType
        // must be non-null, since its name is taken. The superclass then handles the username and
        // customer name.
        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
            @Override
            public void edit(SharedPreferences.Editor editor) {
                if (rememberMe) {
                    editor.putString(PreferenceUtils.PreferenceKeys.loginMethod.name(), mLoginType.name());
                } else {
                    editor.remove(PreferenceUtils.PreferenceKeys.loginMethod.name());
                }
            }
        });

        super.rememberUser(username, customerName, rememberMe);
    }

    private void setupLoginTypeView() {
        if (mLoginType == null) {
            return;
        }
        // Raised for the whole setup so that prefilled values firing input listeners cannot start
        // a BANKID_NO login; it is lowered again at the end.
        settingUpView = true;

        // Prefills the BANKID_NO fields with the values the last remembered BANKID_NO login saved.
        mBankIdBirthdayWidget.appendValue(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.birthDay, null));
        mBankIdSSNWidget.appendValue(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.mobileNumber, null));

        // The remember checkbox starts checked exactly when a username is already stored.
        mCheckboxRemember.setChecked(!TextUtils.isEmpty(PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null)));

        // Each type shows only its own form; BANKID2_NO has no keyboard or checkbox because the
        // user signs in inside the web view, which is loaded here.
        switch (mLoginType) {
            case BANKID_NO:
                mLoginTypeBankId.setVisibility(View.VISIBLE);
                mLoginTypeBankId2.setVisibility(View.GONE);
                mLoginTypeSSN.setVisibility(View.GONE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.VISIBLE);
                mCheckboxRemember.setVisibility(View.VISIBLE);
                break;
            case SSN:
                mLoginTypeBankId.setVisibility(View.GONE);
                mLoginTypeBankId2.setVisibility(View.GONE);
                mLoginTypeSSN.setVisibility(View.VISIBLE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.VISIBLE);
                mCheckboxRemember.setVisibility(View.VISIBLE);
                break;
            case BANKID2_NO:
                mLoginTypeBankId.setVisibility(View.GONE);
                mLoginTypeBankId2.setVisibility(View.VISIBLE);
                mLoginTypeSSN.setVisibility(View.GONE);
                mPinQuestion.setVisibility(View.GONE);
                mKeyboard.setVisibility(View.GONE);
                mCheckboxRemember.setVisibility(View.GONE);
                initializeWebViewAndLoadWebviewStart();
                break;
        }
        // A saved 11-character username is shown masked in the SSN field and removes the checkbox
        // entirely (GONE), overriding the visibility set in the switch.
        if (mSavedUsername != null && mSavedUsername.length() == 11) {
            String hash = mSavedUsername.substring(0, 6) + "*****";
            mSSNWidget.appendValue(hash);
            mCheckboxRemember.setVisibility(View.GONE);
        }

        settingUpView = false;
    }

    private void bankIdMobileLoginPrepare(final LogonBankIdMobileRequest logonBankIdMobileRequest) {
        // A new attempt clears any earlier cancellation so the new timer task is not ignored.
        cancelledByUser = false;

        // prepareLogin runs first; only when it succeeds is the prepare request sent with birthday
        // and mobile number.
        prepareLogin(new AbstractLoginFragment.PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                LoginService.bankIdMobilPrepare(new AbstractResponseListener<LogonPrepareBankIdMobile>(LoginFragmentNO.this) {
                    @Override
                    public void success(LogonPrepareBankIdMobile result) {
                        // The returned merchant reference goes to the host's progress dialog, then
                        // a fresh timer fires the first poll after BANKID_INITIAL_DELAY.
                        setupMerchantReference(result.getMerchantReference());

                        mLoginTimerTask = new LoginTimerTask();
                        mTimer = new Timer(true);
                        mTimer.schedule(mLoginTimerTask, BANKID_INITIAL_DELAY);

                        setIsWaitingFor3rdPartyApp(true);
                    }

                    @Override
                    public void done() {
                        // done calls stopped() and closes the progress dialog; bankIdMobileCollect
                        // calls running() again when the first poll fires.
                        super.done();

                        stopped();
                        cancelProgressDialog();
                    }
                }, logonBankIdMobileRequest);
            }
        });
    }

    private void bankId2LoginPrepare() {
        cancelledByUser = false;
        // The waiting-for-third-party state is set before prepareLogin here, whereas the BANKID_NO
        // path sets it only after its prepare request succeeds.
        setIsWaitingFor3rdPartyApp(true);
        prepareLogin(new AbstractLoginFragment.PrepareListener() {
            @Override
            public void onPrepareSucceded() {
                bankId2Collect();
            }
        });
    }

    private void setupMerchantReference(String merchantReference) {
        mCallback.showBankIdNoProgressDialog(merchantReference);
    }

    /**
     * One poll: marks the fragment running and forbids cancelling while the request is in flight.
     * A successful status leads to fetching the user's agreements, a BANKID_RETRY API exception
     * schedules the next poll, and any other exception goes to the default handling.
     */
    private void bankIdMobileCollect() {
        running();
        mCallback.userMayCancel(false);

        LoginService.bankIdMobilCollect(new AbstractResponseListener<LogonBankIdMobileStatus>(this) {

            // Created fresh with each poll's listener; tells done whether another poll has been
            // scheduled, so the running state is kept between polls.
            private boolean isRetry = false;

            @Override
            public void success(LogonBankIdMobileStatus result) {
                LoginService.fetchAgreements(new AbstractResponseListener<UserAndAgreement[]>(LoginFragmentNO.this) {
                    @Override
                    public void success(UserAndAgreement[] result) {
                        // Inputs are captured before any preference edits; the mobile number
                        // becomes the remembered username and the first agreement supplies the
                        // customer name, so the result must hold at least one entry.
                        final String mobileNumber = mBankIdSSNWidget.getInput();
                        final String birthday = mBankIdBirthdayWidget.getInput();
                        // savedBirthDay holds the username preference, read before rememberUser
                        // runs, so it shows whether a username was stored before this login.
                        String savedBirthDay = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);
                        rememberUser(mobileNumber, result[0].getUserName(), isRememberUser());
                        // Mobile number and birthday are saved only together with a remembered
                        // user and removed otherwise, matching what setupLoginTypeView prefills
                        // next time.
                        PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                            @Override
                            public void edit(SharedPreferences.Editor editor) {
                                if (isRememberUser()) {
                                    editor.putString(PreferenceUtils.PreferenceKeys.mobileNumber.name(), mobileNumber);
                                    editor.putString(PreferenceUtils.PreferenceKeys.birthDay.name(), birthday);
                                } else {
                                    editor.remove(PreferenceUtils.PreferenceKeys.mobileNumber.name());
                                    editor.remove(PreferenceUtils.PreferenceKeys.birthDay.name());
                                }
                            }
                        });

                        AbstractService.getSessionHandler().setLoginType(LoginType.BANKID_NO);

                        mCallback.hideBankIdNoLoginProgressDialog();

                        LoginActivity.State loginState = LoginConfigurationProvider.getLoginConfiguration().getLoginState();
                        // With PIN setup enabled and no username stored before this login, the PIN
                        // question is shown and the agreements are kept in mAgreements for its
                        // buttons; otherwise agreement setup starts at once.
                        if (loginState.isSetPinEnabled() && TextUtils.isEmpty(savedBirthDay)) {
                            mAgreements = result;
                            showPinQuestion();
                        } else {
                            setupAgreement(result);
                        }
                    }

                    @Override
                    public void error(NetworkError networkException, UserAndAgreement[] result) {
                        super.error(networkException, result);

                        mCallback.hideBankIdNoLoginProgressDialog();
                    }

                    @Override
                    public void done() {
                        super.done();

                        stopped();
                    }
                });
            }

            @Override
            public void apiException(RestApiException apiException) {
                if (new LoginApiExceptionWrapper(apiException).getApiExceptionType() == LoginApiExceptionWrapper.LoginApiExceptionType.BANKID_RETRY) {
                    // Retries continue while the current task's count is below BANKID_RETRY_COUNT;
                    // the task with count 40 that still gets BANKID_RETRY ends the wait with a
                    // generic network error and schedules nothing.
                    if (mLoginTimerTask.count < BANKID_RETRY_COUNT) {
                        mLoginTimerTask = new LoginTimerTask(mLoginTimerTask);
                        mTimer.schedule(mLoginTimerTask, BANKID_RETRY_DELAY);
                        // Cancelling is allowed again only while waiting for the next poll.
                        mCallback.userMayCancel(true);
                        isRetry = true;
                    } else {
                        // Taking too long to complete login, timed out.
                        error(new NetworkErrorUnknown(), null);
                    }
                } else {
                    super.apiException(apiException);
                }
            }

            @Override
            public void error(NetworkError networkException, LogonBankIdMobileStatus result) {
                super.error(networkException, result);

                mCallback.hideBankIdNoLoginProgressDialog();
            }

            @Override
            public void done() {
                super.done();

                // After a retry was scheduled the fragment stays running; stopped() is called only
                // when this poll ended the flow.
                if (!isRetry) {
                    stopped();
                }
            }
        });
    }

    /**
     * Collects the BankID 2 login result together with the user's agreements.
     */
    void bankId2Collect() {
        LoginService.bankId2Collect(new AbstractResponseListener<UserAndAgreement[]>(this) {
            @Override
            public void success(final UserAndAgreement[] result) {
                mAgreements = result;
                AbstractService.getSessionHandler().setLoginType(LoginType.BANKID2_NO);

                String userNumber = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.bankId2, "");
                // The empty default means the first BANKID2_NO login always differs, so the user
                // number is stored and the PIN question shown; later logins by the same user skip
                // it, remember the user with a null username and go straight to agreement setup.
                if (!userNumber.equals(mAgreements[0].getEntityKey().getUserNumber())) {
                    PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
                        @Override
                        public void edit(SharedPreferences.Editor editor) {
                            editor.putString(PreferenceUtils.PreferenceKeys.bankId2.name(), mAgreements[0].getEntityKey().getUserNumber());
                        }
                    });
                    cancelProgressDialog();
                    showPinQuestion();
                } else {
                    rememberUser(null, mAgreements[0].getUserName(), isRememberUser());
                    setupAgreement(mAgreements);
                }
            }

            @Override
            public void error(NetworkError networkException, UserAndAgreement[] result) {
                super.error(networkException, result);
                // A failed collect resets the form and returns to the selector, where
                // setupBankIdType blanks the web view again.
                loginFailed();
                goToSelector();
            }

            @Override
            public void done() {
                super.done();

                // Hides the indicator that showLoginProgressDialog brought up when the redirect
                // arrived, and ends the running state.
                hideProgressIndicator();
                stopped();
            }
        });
    }

    /**
     * Replaces every login form and the keyboard with the PIN question panel; its buttons, wired
     * in onActivityCreated, continue with mAgreements or start the PIN change.
     */
    protected void showPinQuestion() {
        mLoginTypeBankId.setVisibility(View.GONE);
        mLoginTypeBankId2.setVisibility(View.GONE);
        mLoginTypeSSN.setVisibility(View.GONE);
        mKeyboard.setVisibility(View.GONE);
        mCheckboxRemember.setVisibility(View.GONE);
        mPinQuestion.setVisibility(View.VISIBLE);
    }

    @Override
    void loginFailed() {
        // Only the passcode is cleared, so a remembered or typed SSN stays and focus returns to
        // the passcode when the SSN is valid.
        mPasscodeWidget.resetInput();
        getWidgetForInput().requestFocus();
        cancelProgressDialog();
    }

    @Override
    boolean isRememberUser() {
        return mCheckboxRemember.isChecked();
    }

    void goToSelector() {
        // Re-read so later focus and masking decisions see what the last remember step stored.
        mSavedUsername = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.username, null);
        mLoginType = null;
        mViewSwitcher.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left));
        mViewSwitcher.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right));
        // Slides back to child 0 with the reverse animation; with mLoginType null,
        // getWidgetForInput uses its SSN branch until a type is picked again.
        mViewSwitcher.showPrevious();
        mCallback.updateChangeUserMenuItem();
        setupBankIdType();
    }

    @Override
    public boolean onBackPressed() {
        // Back returns to the selector only from the form (child 1) and only when no username is
        // saved; returning false lets the host handle the press.
        if (mViewSwitcher != null && mViewSwitcher.getDisplayedChild() == 1 && TextUtils.isEmpty(mSavedUsername)) {
            goToSelector();
            return true;
        }
        return false;
    }

    @Override
    public void cancelledByUser() {
        // The flag makes an already-posted poll return early, and cancelling the timer discards
        // the one still scheduled.
        cancelledByUser = true;
        setIsWaitingFor3rdPartyApp(false);
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    void resetRememberUser() {
        mCheckboxRemember.setChecked(false);
    }

    private void initializeWebViewAndLoadWebviewStart() {
        // Cookies are cleared first and the native session's cookies copied in afterwards, so the
        // web client starts with only the current session; the cache is cleared and disabled, and
        // JavaScript and DOM storage are enabled for the page.
        CookieManager.getInstance().removeSessionCookie();
        CookieManager.getInstance().removeAllCookie();
        AbstractService.getSessionHandler().synchronizeCookiesWithWebView();
        bankIdWebView.setWebViewClient(new MyWebViewClient());
        bankIdWebView.clearCache(true);
        WebSettings webSettings = bankIdWebView.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        bankIdWebView.setWebChromeClient(new WebChromeClient());
        // The session handler adds its headers to this object; if that throws IOException the
        // error is logged and the page still loads with whatever headers were added.
        // toSingleValueMap keeps one value per header name, as loadUrl takes.
        HttpHeaders headers = new HttpHeaders();
        try {
            AbstractService.getSessionHandler().doWithHeaders(headers);
        } catch (IOException e) {
            Log.e("BankId2SignDialog", "cookiehandling in webviews", e);
        }
        bankIdWebView.loadUrl(bankId2Url, headers.toSingleValueMap());

    }

    /**
     * Intercepts the sdc://bankid?status=... callback from the BankID web client.
     */
    private class MyWebViewClient extends WebViewClient {
        /**
         * Shadows the fragment's TAG so this client's log lines carry its own simple class name.
         */
        private final String TAG = MyWebViewClient.class.getSimpleName();
        private static final String TAG_CERTIFICATE_ERROR = "TAG_CERTIFICATE_ERROR";
        private static final String INTERCEPTION_PROTOCOL = "sdc";
        private static final String BANKID_INTERCEPTION_URL = "bankid";
        private static final String BANKID_INTERCEPTION_STATUS = "status";

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: " + url);
            // Only URLs with scheme INTERCEPTION_PROTOCOL and host BANKID_INTERCEPTION_URL are
            // consumed, returning true; every other URL returns false and loads normally in the
            // web view.
            if (url != null) {
                Uri uri = Uri.parse(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                if (uri != null && scheme.equals(INTERCEPTION_PROTOCOL) && host.equals(BANKID_INTERCEPTION_URL)) {
                    String statusCode = uri.getQueryParameter(BANKID_INTERCEPTION_STATUS);
                    // The status query value is parsed as a decimal int. For example status=1
                    // shows the progress dialog and runs bankId2LoginPrepare, while 0, -1 or any
                    // other value hides the indicator and returns to the selector, the last case
                    // also logging an error.
                    int status = Integer.parseInt(statusCode);
                    switch (status) {
                        case 0:
                            hideProgressIndicator();
                            goToSelector();
                            break;
                        case 1:
                            showLoginProgressDialog();
                            bankId2LoginPrepare();
                            break;
                        case -1:
                            hideProgressIndicator();
                            goToSelector();
                            break;
                        default:
                            Log.e(TAG,"Unsupported BankId status "+status);
                            hideProgressIndicator();
                            goToSelector();
                    }
                    return true;
                }
            }
            return false;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            Log.d(TAG_CERTIFICATE_ERROR, error.toString());
            // When the error reports its primary error, the progress indicator is stopped and
            // hidden.
            if (error != null && error.hasError(error.getPrimaryError())) {
                stopAndHideProgressIndicator();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.d(TAG, "LoginFragmentNO Fragment - onReceivedError: " + failingUrl + ", desc: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "LoginFragmentNO Fragment - onPageStarted: " + url);
            // The web view becomes visible as soon as any page starts loading.
            bankIdWebView.setVisibility(View.VISIBLE);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "LoginFragmentNO Fragment - onPageFinished: " + url);
            // Only pages whose URL contains getLogonWebClient, as bankId2Url does, copy cookies
            // back: the native session cookies are reset and replaced by the web view's cookie
            // string for that URL, so the native session continues with the cookies the web client
            // received.
            if (url.contains("getLogonWebClient")) {
                CookieManager cookieManager = CookieManager.getInstance();
                if (cookieManager != null) {
                    String cookieStr = cookieManager.getCookie(url);
                    if (!TextUtils.isEmpty(cookieStr)){
                        Log.d(TAG, "Cookies received");
                        AbstractService.getSessionHandler().resetCookies();
                        AbstractService.getSessionHandler().addCookie(cookieStr);
                    }
                }
            }
        }
    }

}
