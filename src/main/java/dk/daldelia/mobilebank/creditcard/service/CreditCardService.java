/*
 * Fetches the credit card list from the REST endpoint on a named serial executor and keeps the
 * result in a static cache. A listener registered when the class loads clears the cache on every
 * agreement change. A generation counter stops an earlier fetch from refilling that cache.
 */
package dk.daldelia.mobilebank.creditcard.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.mobilebank.creditcard.model.CreditCardResponse;

import org.springframework.http.MediaType;

public class CreditCardService {
	
	private static final String CREDIT_CARD_EXECUTOR = "CREDIT_CARD_EXECUTOR";
	// Response
	private static CreditCardResponse creditcardResponse;
	// Bumped on every agreement change so a fetch started earlier does not fill the cache
	private static volatile int agreementGeneration;
	
	static {
		GenericListener.registerListener(new OnAgreementChangedListener() {

			@Override
			public void agreementChanged() {
				CreditCardService.resetCreditCards();
			}
		}, OnAgreementChangedListener.class);
    	
	}
	
	public static AbstractAsync.AsyncTaskWrapper<Void, CreditCardResponse> getCreditCards(IResponseListener<CreditCardResponse> callback) {

		return new AbstractAsync<Void, CreditCardResponse>(callback) {
			@Override
			protected CreditCardResponse doInBackgroundImp(Void... params) throws Exception {
				return CreditCardService.getCreditCards();
			}
		}.execute(SerialExecutor.getInstance(CREDIT_CARD_EXECUTOR));
	}

	private static CreditCardResponse getCreditCards() throws Exception {
		if (creditcardResponse != null) {
			return creditcardResponse;
		}

		// For example, a fetch reads generation 3, then the agreement changes and the counter
		// becomes 4 before the response arrives. The caller still gets that response, but it is
		// not cached, so the next call fetches again.
		int requestGeneration = agreementGeneration;
		CreditCardResponse response = AbstractService.restApiGet("creditcardprovider/account/list", 1, null, CreditCardResponse.class, MediaType.APPLICATION_FORM_URLENCODED);
		synchronized (CreditCardService.class) {
			if (requestGeneration == agreementGeneration) {
				creditcardResponse = response;
			}
		}
		
		return response;
	}

	/**
	 * Synchronized on the class, the same lock as the store in getCreditCards, so the bump and the
	 * clear cannot interleave with that check-and-store.
	 */
	private static synchronized void resetCreditCards() {
		agreementGeneration++;
		creditcardResponse = null;
	}
}
