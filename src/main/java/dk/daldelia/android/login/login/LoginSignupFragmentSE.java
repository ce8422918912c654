/*
 * Shows a screen where the user types an SSN on a numeric keyboard and starts a login for it, then
 * collects the result through LoginService.bankIdCollectMobileSignup. Results go to the host
 * activity's Callback, which is set in onAttach and cleared in onDetach. Every forward checks the
 * callback for null first, so replies that arrive while the fragment is detached are dropped.
 * running() marks a collect as active, and done() calls stopped() when it finishes.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.keyboard.NumericKeyboard;
import dk.daldelia.android.login.R;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;
import dk.daldelia.android.ui.AbstractNumericInputWidget;

public class LoginSignupFragmentSE extends AbstractLoginFragmentSE {

    public interface Callback extends AbstractLoginFragmentSE.Callback {
        void bankIdLoginSucceeded(UserAndAgreement[] userAndAgreements);

        void loginFailed();
    }

    private Callback callback;

    /**
     * One shared instance is kept for the whole process. Later calls return the same fragment;
     * its callback is set on attach and cleared on detach.
     */
    private static LoginSignupFragmentSE singleton;

    public static LoginSignupFragmentSE getInstance() {
        if (singleton == null) {
            singleton = new LoginSignupFragmentSE();
        }

        return singleton;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host activity that does not implement Callback makes this cast throw
        // ClassCastException.
        this.callback = (Callback) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that the shared instance keeps no reference to a detached activity.
        this.callback = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View v = getView();
        final AbstractNumericInputWidget ssnWidget = (AbstractNumericInputWidget) v.findViewById(R.id.ssnWidget);
        final NumericKeyboard keyboard = (NumericKeyboard) v.findViewById(R.id.numericKeyboard);
        keyboard.getSecondaryButton().setText(R.string.app_delete_action);
        // Both keyboard buttons start disabled; the input listener enables delete once any digit
        // is typed and the confirm button once the widget reports valid input.
        keyboard.getSecondaryButton().setEnabled(false);
        keyboard.getPrimaryButton().setEnabled(false);
        keyboard.setVisibility(View.VISIBLE);

        //hide remember me
        v.findViewById(R.id.checkBoxRememberMe).setVisibility(View.INVISIBLE);

        ssnWidget.setOnInputChangedListener(new AbstractNumericInputWidget.OnInputChangedListener() {
            @Override
            public void inputChanged(String input) {
                keyboard.getPrimaryButton().setEnabled(ssnWidget.isInputValid());
                keyboard.getSecondaryButton().setEnabled(input.length() > 0);
            }
        });

        // Only the confirm key is overridden here, and it starts the login with the widget's
        // current input.
        keyboard.setListener(new AbstractKeyboardListener(ssnWidget) {
            @Override
            public void onPrimaryPressed() {
                String ssn = ssnWidget.getInput();
                startLogin(ssn);
            }
        });

    }

    @Override
    void loginFailed() {
        if (callback != null) {
            callback.loginFailed();
        }
    }

    @Override
    void bankIdCollect() {
        running();

        // Collects for the SSN held by the base class. On success the result array is handed to
        // the activity as it is; on error the default handling runs before loginFailed.
        LoginService.bankIdCollectMobileSignup(new

                AbstractResponseListener<UserAndAgreement[]>(this) {

                    @Override
                    public void success(
                            UserAndAgreement[] result) {
                        if (callback != null) {
                            callback.bankIdLoginSucceeded(result);
                        }
                    }

                    @Override
                    public void error(NetworkError
                                              networkException, UserAndAgreement[] result) {
                        super.error(networkException, result);
                        loginFailed();
                    }

                    @Override
                    public void done() {
                        super.done();
                        stopped();
                    }

                }, getmSsn());
    }
}
