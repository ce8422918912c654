/*
 * Logs in automatically with an agreement and configuration passed as fragment arguments, with no
 * user input. Once the activity is created, it stores the agreement as preferred in the
 * application, keyed by its entity key. It then hands the configuration's agreements to
 * setupAgreement from the base login fragment. A failed login is reported to the host, which must
 * implement AutoLoginCallback.
 */
package dk.daldelia.android.login.login;

import android.app.Activity;
import android.os.Bundle;

import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;

public class AutoLoginFragmentSE extends AbstractLoginFragment {
    private static final String ARGUMENT_CONFIG = AutoLoginFragmentSE.class.getName() + ".ARGUMENT_CONFIG";
    private static final String ARGUMENT_AGREEMENT = AutoLoginFragmentSE.class.getName() + ".ARGUMENT_AGREEMENT";

    AutoLoginCallback listener;

    public static AutoLoginFragmentSE newInstance(AutoLoginConfiguration config, UserAndAgreement agreement){
        Bundle arguments = new Bundle();
        arguments.putSerializable(ARGUMENT_CONFIG, config);
        arguments.putSerializable(ARGUMENT_AGREEMENT, agreement);

        AutoLoginFragmentSE fragment = new AutoLoginFragmentSE();
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Remember-user is not offered here, so reset does nothing and isRememberUser reports false.
     */
    @Override
    void resetRememberUser() {/*not supported*/}

    @Override
    boolean isRememberUser() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        listener = (AutoLoginCallback)activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs on every activity creation, recreation included, because the arguments persist.
        autoLogin();
    }

    @Override
    void loginFailed() {
        listener.autoLoginFailed();
    }

    public void autoLogin(){
        AutoLoginConfiguration configuration = (AutoLoginConfiguration) getArguments().getSerializable(ARGUMENT_CONFIG);
        UserAndAgreement userAndAgreement = (UserAndAgreement) getArguments().getSerializable(ARGUMENT_AGREEMENT);

        // Stores the agreement as preferred before setupAgreement runs; a null agreement argument
        // throws here.
        getMobilbankApplication().setPreferredAgreement(userAndAgreement, userAndAgreement.getEntityKey().getKey());
        setupAgreement(configuration.getAgreements());
    }


    public interface AutoLoginCallback extends AbstractLoginFragment.LoginCallback{
        void autoLoginFailed();
    }
}
