/*
 * Wraps the REST endpoints for third-party regular transfers: listing, options, details, create,
 * update, delete and reject. Each operation pairs a public method, which runs it in a background
 * task reporting to the given listener, with a same-named blocking method that
 * PaymentAgreementService calls from inside its own tasks. Options are fetched once and then held
 * in a static field. Every write clears PaymentAgreementService's listings before the request, so
 * the next listing request goes back to the server.
 */
package dk.daldelia.android.paymentagreement.service;

import static dk.daldelia.android.paymentagreement.service.PaymentAgreementService.VERSION_1;
import static dk.daldelia.android.paymentagreement.service.PaymentAgreementService.VERSION_2;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.RegularTransferOptions;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

public class RegularPaymentService {
	/**
	 * Options response kept after the first successful fetch. Nothing in this class clears it, and
	 * PaymentAgreementService.resetCache leaves it alone.
	 */
	private static RegularTransferOptions mRegularTransferOptionsCache;

	public static AsyncTaskWrapper<Void, PaymentAgreement[]> getRegularPaymentAgreements(IResponseListener<PaymentAgreement[]> paListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(paListener) {
			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... paymentAgreement) throws Exception {
				return getRegularPaymentAgreements();
			}
		}.execute();
	}

	/**
	 * Uncached: each call is a fresh GET with no parameters.
	 */
	static PaymentAgreement[] getRegularPaymentAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/regular-transfers-3rd-party", VERSION_1,
				null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AsyncTaskWrapper<Void, RegularTransferOptions> getRegularPaymentOptions(IResponseListener<RegularTransferOptions> listener) {
		return new AbstractAsync<Void, RegularTransferOptions>(listener) {
			@Override
			protected RegularTransferOptions doInBackgroundImp(Void... u) throws Exception {
				return getRegularPaymentOptions();
			}
		}.execute();
	}

	static RegularTransferOptions getRegularPaymentOptions() throws Exception {
		// Null means not fetched yet, or the last fetch threw before the assignment, so the next
		// call tries again. Once the field is set, every caller gets the same object.
		if (mRegularTransferOptionsCache == null) {
			mRegularTransferOptionsCache = AbstractService.restApiGet(
					"payment/agreements/regular-transfers-3rd-party/options",
					VERSION_1,
					null,
					RegularTransferOptions.class,
					MediaType.APPLICATION_FORM_URLENCODED);
		}
		return mRegularTransferOptionsCache;
	}

	public static AsyncTaskWrapper<Void, PaymentAgreementDetails> getRegularPaymentAgreementDetails(IResponseListener<PaymentAgreementDetails> paListener, final Object pa) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(paListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... u) throws Exception {

				return getRegularPaymentAgreementDetails(pa);
			}
		}.execute();
	}

	static PaymentAgreementDetails getRegularPaymentAgreementDetails(final Object pa) throws Exception {
		// Details are requested by POST with the agreement object itself as the JSON body, on
		// version 1, while the writes use version 2.
		return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party/details", VERSION_1,
				pa, PaymentAgreementDetails.class, false);
	}

	/**
	 * delete regular payment agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> deleteRegularPaymentAgreement(IResponseListener<StatusMessage> paListener, final Object pa) {
		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... u) throws Exception {
				return deleteRegularPaymentAgreement(pa);
			}
		}.execute();
	}

	static StatusMessage deleteRegularPaymentAgreement(final Object pa) throws Exception {
		// Cleared before the request, so the stored listings are dropped even if the delete then
		// fails.
		PaymentAgreementService.resetCache();

		// Deletion is a POST to the /delete sub-path, with the given object as the body.
		// PaymentAgreementService passes an entity key here.
		return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party/delete", VERSION_2,
				pa, StatusMessage.class, false);
	}

	/**
	 * reject regular payment agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> rejectRegularPaymentAgreement(IResponseListener<StatusMessage> paListener, final Object pa) {
		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... p) throws Exception {
				return rejectRegularPaymentAgreement(pa);
			}
		}.execute();
	}

	static StatusMessage rejectRegularPaymentAgreement(final Object pa) throws Exception {
		LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		// Reject targets the same path as update, but adds action=REJECT as a query parameter,
		// whereas update passes null parameters.
		params.add("action", "REJECT");
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPutJson( "payment/agreements/regular-transfers-3rd-party", VERSION_2,
				pa, params, StatusMessage.class, false);
	}

	/**
	 * Create new regular payment agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> createRegularPaymentAgreement(IResponseListener<StatusMessage> paListener, final ValueObjectRegularTransfer regularTransferAgreement) {
		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... agreement) throws Exception {
				return  createRegularPaymentAgreement(regularTransferAgreement);
			}
		}.execute();
	}

	static StatusMessage createRegularPaymentAgreement(final ValueObjectRegularTransfer regularTransferAgreement) throws Exception {
		// Create is a POST to the base path, and update is a PUT to that same path.
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPostJson("payment/agreements/regular-transfers-3rd-party", VERSION_2,
				regularTransferAgreement, StatusMessage.class, false);
	}

	/**
	 * Update existing regular payment agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> updateRegularPaymentAgreement(IResponseListener<StatusMessage> paListener, final ValueObjectRegularTransfer regularTransferAgreement) {
		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... agreement) throws Exception {
				return  updateRegularPaymentAgreement(regularTransferAgreement);
			}
		}.execute();
	}

	/**
	 * Unlike the other blocking methods this one is public, so code outside the package can call
	 * it directly from a background thread. It too clears the listings first.
	 */
	public static StatusMessage updateRegularPaymentAgreement(final ValueObjectRegularTransfer regularTransferAgreement) throws Exception {
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPutJson("payment/agreements/regular-transfers-3rd-party", VERSION_2, regularTransferAgreement, null, StatusMessage.class, false);
	}
}
