package dk.daldelia.android.login.login.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.login.login.model.UserAndAgreement;

/** Logs a customer in through the app's own services and keeps the first agreement, as the log-in screen does. */
public final class TestLogIn {

    private TestLogIn() {
    }

    public static UserAndAgreement logIn(final String userId, final String pin) throws Exception {
        final MobilebankApplication app = MobilebankApplication.getMobilbankApplication();
        // A customer with no agreements makes agreements[0] throw ArrayIndexOutOfBoundsException.
        final UserAndAgreement[] agreements = LoginService.login(userId, pin);
        app.setAgreements(agreements);
        // The configuration of the first agreement is set before that agreement is made the
        // preferred one.
        app.setAgreementConfiguration(UserService.getAgreement(agreements[0].getEntityKey()));
        app.setPreferredAgreement(agreements[0], agreements[0].getEntityKey().getKey());
        // As the log-in screen's agreement choice ends: the services drop what they cached for another agreement.
        GenericListener.notify(OnAgreementChangedListener::agreementChanged, OnAgreementChangedListener.class);
        return agreements[0];
    }
}
