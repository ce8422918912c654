/*
 * REST calls for AvtaleGiro agreements: loading offers, the list, details, and deleting,
 * rejecting, blocking, unblocking, updating and creating agreements. Each operation is a pair: a
 * public method returns an AbstractAsync task that is already running and calls a package-private
 * method from doInBackgroundImp. That package-private method does the blocking request through
 * AbstractService and returns the typed body. Every change except creation calls
 * PaymentAgreementService.resetCache before its request.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectNewAvtaleGiro;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class AvtaleGiroService {

	/**
	 * The task is started right away with execute(), so the caller gets back a running wrapper and
	 * the result reaches responseListener.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, ValueObjectNewAvtaleGiro[]> getAvtaleGiroSuggestions(IResponseListener<ValueObjectNewAvtaleGiro[]> responseListener) {
		return new AbstractAsync<Void, ValueObjectNewAvtaleGiro[]>(responseListener) {

			@Override
			protected ValueObjectNewAvtaleGiro[] doInBackgroundImp(Void... params)
					throws Exception {
				return getAvtaleGiroSuggestions();
			}
		}.execute();
	}

	static ValueObjectNewAvtaleGiro[] getAvtaleGiroSuggestions() throws Exception {
		// The response body is read as an array of offers; no request body is sent.
		return AbstractService.restApiGet("payment/agreements/avtalegiro/offers", 1, null, ValueObjectNewAvtaleGiro[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}


	static PaymentAgreement[] getAvtaleGiroAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/avtalegiro", 1, null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}


	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getAvtaleGiroAgreements(IResponseListener<PaymentAgreement[]> responseListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(responseListener) {

			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
				return getAvtaleGiroAgreements();
			}
		}.execute();
	}


	/**
	 * entityKey is final so the anonymous task can capture it for its background call.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getAvtaleGiroAgreementDetails(IResponseListener<PaymentAgreementDetails> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(responseListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
				return getAvtaleGiroAgreementDetails(entityKey);
			}
		}.execute();
	}

	static PaymentAgreementDetails getAvtaleGiroAgreementDetails(final Object entityKey) throws Exception {
		// Details are fetched with a POST that carries the key as a JSON body rather than with a
		// GET.
		return AbstractService.restApiPostJson("payment/agreements/avtalegiro/details", 1, entityKey, PaymentAgreementDetails.class, false);
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteAvtaleGiroAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return deleteAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	static StatusMessage deleteAvtaleGiroAgreement(final Object entityKey) throws Exception {
		// The cache reset runs before the request, so it happens even when the request throws.
		PaymentAgreementService.resetCache();

		// Deletion uses a POST to its own delete path, not the PUT path used by the other changes.
		return AbstractService.restApiPostJson("payment/agreements/avtalegiro/delete", 2, entityKey, StatusMessage.class, false);
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectAvtaleGiroAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return rejectAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	static StatusMessage rejectAvtaleGiroAgreement(final Object entityKey) throws Exception {
		// Reject, block and unblock all PUT the key to the same path and differ only in the single
		// action value sent as a parameter.
		final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("action", "REJECT");
		
		PaymentAgreementService.resetCache();

	    return AbstractService.restApiPutJson("payment/agreements/avtalegiro", 2, entityKey, params, StatusMessage.class, false);
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> blockAvtaleGiroAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return blockAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	static StatusMessage blockAvtaleGiroAgreement(final Object entityKey) throws Exception {
		final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("action", "BLOCK");
		
		PaymentAgreementService.resetCache();

	    return AbstractService.restApiPutJson("payment/agreements/avtalegiro", 2, entityKey, params, StatusMessage.class, false);
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> unblockAvtaleGiroAgreement(IResponseListener<StatusMessage> responseListener, final Object entityKey) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return unblockAvtaleGiroAgreement(entityKey);
			}
		}.execute();
	}

	static StatusMessage unblockAvtaleGiroAgreement(final Object entityKey) throws Exception {
		final MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("action", "UNBLOCK");
		
		PaymentAgreementService.resetCache();

	    return AbstractService.restApiPutJson("payment/agreements/avtalegiro", 2, entityKey, params, StatusMessage.class, false);
	}
	

	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateAvtaleGiroAgreement(IResponseListener<StatusMessage> responseListener, final ValueObjectAvtaleGiro valueObjectAvtaleGiro) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateAvtaleGiroAgreement(valueObjectAvtaleGiro);
			}
		}.execute();
	}

	static StatusMessage updateAvtaleGiroAgreement(final ValueObjectAvtaleGiro valueObjectAvtaleGiro) throws Exception {
		PaymentAgreementService.resetCache();
		
	    // The whole value object is the body here and the parameter map is null, unlike the
	    // action-based calls that PUT only the key.
	    return AbstractService.restApiPutJson("payment/agreements/avtalegiro", 2, valueObjectAvtaleGiro, null, StatusMessage.class, false);
	}

	/**
	 * This method takes an AbstractTransactionResponseListener rather than a plain
	 * IResponseListener, though it still returns the same StatusMessage task type.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createAvtaleGiroAgreement(AbstractTransactionResponseListener responseListener, final ValueObjectNewAvtaleGiro valueObjectNewAvtaleGiro) {
		return new AbstractAsync<Void, StatusMessage>(responseListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
				return updateNewAvtaleGiroAgreement(valueObjectNewAvtaleGiro);
			}
		}.execute();
	}

	static StatusMessage updateNewAvtaleGiroAgreement(final ValueObjectNewAvtaleGiro valueObjectNewAvtaleGiro) throws Exception {
	    // A new agreement is POSTed to the collection path, while existing agreements are changed
	    // by PUT to that same path.
	    return AbstractService.restApiPostJson("payment/agreements/avtalegiro", 2, valueObjectNewAvtaleGiro, StatusMessage.class, false);
	}
}
