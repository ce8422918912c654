/*
 * Runs the network calls of the signup flow through LoginService and reports each outcome to the
 * Callback its host implements. When started it announces readiness, and the host can then fetch
 * the agreements for an activation code and sign one of them. If the server answers a signup with
 * ACCEPT_TERMS_NEEDED, the host is told to collect acceptance first. After that,
 * termsAcceptedSignupAgreement repeats the same signup request without that special case.
 */
package dk.daldelia.android.login.signup;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.AbstractWorker;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.integration.RestApiException;
import dk.daldelia.android.login.LoginApiExceptionWrapper;
import dk.daldelia.android.login.login.model.AutoLoginConfiguration;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.login.login.service.LoginService;

public class SignupWorker extends AbstractWorker<SignupWorker.Callback> {

    /**
     * Each method matches one outcome of a request, so the host reacts to results only through
     * this interface.
     */
    interface Callback {
        void onAgreementSigned(AutoLoginConfiguration autoLoginConfiguration);

        void signupFailed();

        void signupAgreementsRetrieved(UserAndAgreement[] agreements);

        void signupAgreementsRetrieveFailed();

        void onTermsAcceptNeeded();

        void onWorkerReady();
    }

    static final String DATA_AGREEMENT = SignupWorker.class.getName() + "DATA_AGREEMENT";

    static SignupWorker newInstance() {
        return new SignupWorker();
    }

    @Override
    protected void start() {
        // The base start runs before onWorkerReady fires, so the host can issue requests from
        // inside that callback.
        super.start();
        getCallback().onWorkerReady();
    }

    void signupAgreement(final UserAndAgreement userAndAgreement) {
        LoginService.mobileSignup(new AbstractResponseListener<AutoLoginConfiguration>(
                this) {

            @Override
            public void success(AutoLoginConfiguration result) {
                getCallback().onAgreementSigned(result);
            }

            @Override
            public void apiException(RestApiException restApiExceptionWrapper) {
                LoginApiExceptionWrapper error =
                        new LoginApiExceptionWrapper(restApiExceptionWrapper);
                // Only ACCEPT_TERMS_NEEDED goes to onTermsAcceptNeeded; every other API error goes
                // to the base handler, and signupFailed is not called for it here.
                if (error.getApiExceptionType() ==
                        LoginApiExceptionWrapper.LoginApiExceptionType.ACCEPT_TERMS_NEEDED) {
                    getCallback().onTermsAcceptNeeded();
                } else {
                    super.apiException(restApiExceptionWrapper);
                }
            }

            @Override
            public void error(NetworkError networkException, AutoLoginConfiguration result) {
                // Network errors are handled by the base listener first, then the host is told
                // that the signup failed.
                super.error(networkException, result);
                getCallback().signupFailed();
            }

        }, userAndAgreement);
    }

    /**
     * Sends the same request as signupAgreement but without the apiException override, so a second
     * ACCEPT_TERMS_NEEDED answer goes to the base handler instead of sending the user back to the
     * terms screen.
     */
    void termsAcceptedSignupAgreement(UserAndAgreement userAndAgreement) {
        LoginService.mobileSignup(new AbstractResponseListener<AutoLoginConfiguration>(this) {

            @Override
            public void success(AutoLoginConfiguration result) {
                getCallback().onAgreementSigned(result);
            }

            @Override
            public void error(NetworkError networkException, AutoLoginConfiguration result) {
                super.error(networkException, result);
                getCallback().signupFailed();
            }

        }, userAndAgreement);
    }

    void getSignupAgreements(String activationCode) {
        // Uses the activation code to collect the signup, and hands the agreement array to the
        // host unchanged.
        LoginService
                .bankIdCollectMobileSignup(
                        new AbstractResponseListener<UserAndAgreement[]>(
                                SignupWorker.this) {

                            @Override
                            public void success(UserAndAgreement[] result) {
                                getCallback().signupAgreementsRetrieved(result);
                            }

                            @Override
                            public void error(NetworkError networkException,
                                              UserAndAgreement[] result) {
                                // The base error handling runs before the failure callback, as in
                                // the signup requests.
                                super.error(networkException, result);
                                getCallback().signupAgreementsRetrieveFailed();
                            }

                        }, activationCode);
    }

}
