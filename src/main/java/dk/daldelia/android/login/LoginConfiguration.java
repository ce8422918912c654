package dk.daldelia.android.login;

import android.content.Context;
import android.content.Intent;

import dk.daldelia.android.login.launch.AbstractLaunchActivity;
import dk.daldelia.android.login.launch.SplashScreenActivity;
import dk.daldelia.android.login.login.AgreementsActivity;
import dk.daldelia.android.login.login.LoginActivity;
import dk.daldelia.android.login.login.LoginAutoFragment;
import dk.daldelia.android.login.login.model.UserAndAgreement;

/**
 * Supplies the per-app states and intents that the shared login and launch screens build
 * themselves from.
 */
public interface LoginConfiguration {

    /**
     * @return State to return after successful bankid lookup
     */
    LoginActivity.LoginSuccessState getLoginSuccessState();

    /**
     * @return State of signup agreements
     */
    AgreementsActivity.State getSignupAgreementState();

    /**
     * @return State of firstlaunch screen
     */
    AbstractLaunchActivity.State getFirstLaunchState();

    /**
     * @return State of splash screen
     */
    SplashScreenActivity.State getSplashScreenState();

    /**
     * @return State of login screen
     */
    LoginActivity.State getLoginState();

    /**
     * @return optional intent to launch instead of main menu
     */
    Intent getSignupIntent(Context aContext);

    /**
     * @return State of the agreement used for auto login
     */
    LoginAutoFragment.State getAutoLoginAgreementState();

    /**
     * See LoginAutoFragment.userAndAgreement
     */
    UserAndAgreement getPreferredAgreement();
}
