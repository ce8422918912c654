/*
 * REST calls for Betalingsservice agreements: the list, details, deleting, rejecting, creating and
 * updating. Each public method wraps its package-private namesake in an AbstractAsync task and
 * starts it with execute(). The package-private method does the blocking request through
 * AbstractService and returns the typed body. Every change calls
 * PaymentAgreementService.resetCache before its request, so the reset happens even when the
 * request fails.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class BetalingsserviceService {

	static PaymentAgreement[] getBetalingsServiceAgreements() throws Exception {
		// A GET with no body; the response is read as an array of agreements.
		return AbstractService.restApiGet("payment/agreements/betalingsservice", 1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * This overload differs from the synchronous one only by the listener parameter; the task
	 * delivers the array to responseListener.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getBetalingsServiceAgreements(IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getBetalingsServiceAgreements();
			}
		}.execute();
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getBetalingsServiceAgreementDetails(final IResponseListener<PaymentAgreementDetails> responseListener, final Object acceptor) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getBetalingsServiceAgreementDetails(acceptor);
			}
		}.execute();
	}

	static PaymentAgreementDetails getBetalingsServiceAgreementDetails(final Object acceptor) throws Exception {
		// The details request POSTs the acceptor object as its JSON body, while the other calls
		// that target one agreement take it as entityKey.
		return AbstractService.restApiPostJson("payment/agreements/betalingsservice/details", 1, acceptor, PaymentAgreementDetails.class, false);
	}

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteBetalingsServiceAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteBetalingsServiceAgreement(entityKey);
            }
        }.execute();
    }

    static StatusMessage deleteBetalingsServiceAgreement(final Object entityKey) throws Exception {
		PaymentAgreementService.resetCache();
        // Deletion is a POST to its own delete path rather than an HTTP DELETE.
        return AbstractService.restApiPostJson("payment/agreements/betalingsservice/delete", 2, entityKey, StatusMessage.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectBetalingsServiceAgreement(final IResponseListener<StatusMessage> responseListener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return rejectBetalingsServiceAgreement(entityKey);
            }
        }.execute();
    }

    static StatusMessage rejectBetalingsServiceAgreement(final Object entityKey) throws Exception {
        // Rejection sends the key as the body and the action as a parameter, in the same form as
        // the AvtaleGiro reject call.
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
        params.add("action", "REJECT");

		PaymentAgreementService.resetCache();
        return AbstractService.restApiPutJson("payment/agreements/betalingsservice", 2, entityKey, params, StatusMessage.class, false);
    }

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createBetalingsserviceAgreement(final IResponseListener<StatusMessage> responseListener, final ValueObjectBetalingsservice valueObject) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return createBetalingsserviceAgreement(valueObject);
			}
		}.execute();
	}

	/**
	 * Unlike the AvtaleGiro create call, this create also resets the cache before posting.
	 */
	static StatusMessage createBetalingsserviceAgreement(final ValueObjectBetalingsservice valueObject) throws Exception {
		PaymentAgreementService.resetCache();
		return AbstractService.restApiPostJson("payment/agreements/betalingsservice", 2, valueObject, StatusMessage.class, false);
	}

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateBetalingsserviceAgreement(final IResponseListener<StatusMessage> responseListener, final ValueObjectBetalingsservice valueObjectBetalingsservice) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateBetalingsserviceAgreement(valueObjectBetalingsservice);
			}
		}.execute();
	}

	static StatusMessage updateBetalingsserviceAgreement(final ValueObjectBetalingsservice valueObjectBetalingsservice) throws Exception {
		PaymentAgreementService.resetCache();
	    // An update PUTs the full value object with no parameters, to the same path a create POSTs
	    // to.
	    return AbstractService.restApiPutJson("payment/agreements/betalingsservice", 2, valueObjectBetalingsservice, null, StatusMessage.class, false);
	}
}
