/*
 * Selects one of the user's agreements on the server and then records that choice across the app.
 * getAgreement(listener, agreement) first sets the current customer name on MobilebankApplication
 * on the calling thread. A background task then posts the agreement's entity key and passes the
 * returned AgreementConfiguration to agreementChanged. That method saves the customer name to
 * shared preferences, stores the configuration and preferred agreement on the application, and
 * notifies OnAgreementChangedListener instances through GenericListener.
 */
package dk.daldelia.android.login.login.service;

import android.content.SharedPreferences;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.PreferenceUtils;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.login.login.model.AgreementConfiguration;
import dk.daldelia.android.login.login.model.AgreementEntityKey;
import dk.daldelia.android.login.login.model.UserAndAgreement;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

public class UserService {

	private UserService() {
		// static helpers only, not meant to be instantiated
	}

	public static void getAgreement(final IResponseListener<AgreementConfiguration> responsehandler, final UserAndAgreement agreement) {
		// This runs before the task starts, so the name is set even if the request later fails.
		MobilebankApplication.getMobilbankApplication().setCurrentCustomername(agreement.getUserName());
		new AbstractAsync<UserAndAgreement, AgreementConfiguration>(responsehandler) {
			@Override
			protected AgreementConfiguration doInBackgroundImp(UserAndAgreement... params) throws Exception {
				// If this call throws, agreementChanged is skipped and the stored configuration,
				// preferred agreement and listeners keep the previous agreement.
				AgreementConfiguration response = getAgreement(params[0].getEntityKey());
				// Runs inside doInBackgroundImp, so listeners are notified before the response is
				// returned to the task.
				agreementChanged(agreement, response); 
				return response;
			}
		}.execute(agreement);
	}
	
	
	/* package */ static AgreementConfiguration getAgreement(AgreementEntityKey agreementEntity) throws Exception {
		// Passes 3, as LoginService.login does.
		return AbstractService.restApiPostJson("logon/selectagreement", 3, agreementEntity, AgreementConfiguration.class, false);
	}

	private static void agreementChanged(final UserAndAgreement agreement, final AgreementConfiguration response) {
		PreferenceUtils.editPreferences(new PreferenceUtils.PreferenceEditor() {
			@Override
			public void edit(SharedPreferences.Editor editor) {
				editor.putString(PreferenceUtils.PreferenceKeys.customerName.name(), agreement.getUserName());
			}
		});
		MobilebankApplication.getMobilbankApplication().setAgreementConfiguration(response);
		// The preferred agreement is stored together with the key string from its own entity key.
		MobilebankApplication.getMobilbankApplication().setPreferredAgreement(agreement, agreement.getEntityKey().getKey());
		GenericListener.notify(new GenericListener.Visitor<OnAgreementChangedListener>() {
			@Override
			public void visit(OnAgreementChangedListener listener) {
				listener.agreementChanged();
			}
		}, OnAgreementChangedListener.class);
	}

}
