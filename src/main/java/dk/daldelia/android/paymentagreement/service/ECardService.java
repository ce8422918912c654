/*
 * REST calls that load e-card payment agreements as a list or load the details of one. Each public
 * method wraps its package-private namesake in an AbstractAsync task. The list task runs on the
 * SerialExecutor instance obtained for the ECARD_EXECUTOR key, while the details task is started
 * with the plain execute().
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;

public class ECardService {
	/**
	 * Key used to get the same SerialExecutor instance for every list request made here.
	 */
	private static final String ECARD_EXECUTOR = "ECARD_EXECUTOR";


	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEcardAgreements(IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getEcardAgreements();
			}
		}.execute(SerialExecutor.getInstance(ECARD_EXECUTOR));
	}



	static PaymentAgreement[] getEcardAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/ecards", 1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEcardAgreementDetails(final IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getEcardAgreementDetails(entityKey);
			}
		}.execute();
	}

	static PaymentAgreementDetails getEcardAgreementDetails(final Object entityKey) throws Exception {
		// Details are requested with a POST whose JSON body is the agreement key, in the same way
		// as the other agreement services.
		return AbstractService.restApiPostJson("payment/agreements/ecards/details", 1, entityKey, PaymentAgreementDetails.class, false);
	}
}
