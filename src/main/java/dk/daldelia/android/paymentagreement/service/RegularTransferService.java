/*
 * Wraps the REST endpoints for own-account regular transfers: listing, options, details, create,
 * update, delete and reject, mirroring RegularPaymentService on the regulartransfers paths. Each
 * operation has a public async method that reports to a listener and a package-level blocking
 * method doing the HTTP call. PaymentAgreementService calls the blocking ones for details, delete
 * and reject. Options are cached in a static field after the first successful fetch. The four
 * writes call PaymentAgreementService.resetCache before sending, so the stored listings never
 * outlive a change made here.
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

public class RegularTransferService {
	/**
	 * Separate from RegularPaymentService's field of the same name, so the two option sets are
	 * cached independently. It is never reset here or by PaymentAgreementService.resetCache.
	 */
	private static RegularTransferOptions mRegularTransferOptionsCache;

	public static AsyncTaskWrapper<Void, PaymentAgreement[]> getRegularTransferAgreements(IResponseListener<PaymentAgreement[]> paListener) {
		return new AbstractAsync<Void, PaymentAgreement[]>(paListener) {
			@Override
			protected PaymentAgreement[] doInBackgroundImp(Void... paymentAgreement) throws Exception {
				return getRegularTransferAgreements();
			}
		}.execute();
	}

	/**
	 * The listing uses version 2 while options and details use version 1. No parameters are sent
	 * and the result is not cached.
	 */
	static PaymentAgreement[] getRegularTransferAgreements() throws Exception {
		return AbstractService.restApiGet("payment/agreements/regulartransfers", VERSION_2,
				null, PaymentAgreement[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static AsyncTaskWrapper<Void, RegularTransferOptions> getRegularTransferOptions(IResponseListener<RegularTransferOptions> listener) {
		return new AbstractAsync<Void, RegularTransferOptions>(listener) {
			@Override
			protected RegularTransferOptions doInBackgroundImp(Void... u) throws Exception {
				return getRegularTransferOptions();
			}
		}.execute();
	}

	static RegularTransferOptions getRegularTransferOptions() throws Exception {
		// The field is only assigned after restApiGet returns, so a thrown fetch leaves it null
		// and the next call retries.
		if (mRegularTransferOptionsCache == null) {
			mRegularTransferOptionsCache = AbstractService.restApiGet(
					"payment/agreements/regulartransfers/options",
					VERSION_1,
					null,
					RegularTransferOptions.class,
					MediaType.APPLICATION_FORM_URLENCODED);
		}
		return mRegularTransferOptionsCache;
	}

	public static AsyncTaskWrapper<Void, PaymentAgreementDetails> getRegularTransferAgreementDetails(IResponseListener<PaymentAgreementDetails> paListener, final Object pa) {
		return new AbstractAsync<Void, PaymentAgreementDetails>(paListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... u) throws Exception {

				return getRegularTransferAgreementDetails(pa);
			}
		}.execute();
	}

	static PaymentAgreementDetails getRegularTransferAgreementDetails(final Object pa) throws Exception {
		// Looked up by POST, with the agreement object serialised as the JSON body rather than
		// sent as query parameters.
		return AbstractService.restApiPostJson("payment/agreements/regulartransfers/details", VERSION_1,
				pa, PaymentAgreementDetails.class, false);
	}

	/**
	 * delete regular transfer agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> deleteRegularTransferAgreement(IResponseListener<StatusMessage> AgreementListener, final Object pa) {
		return new AbstractAsync<Void, StatusMessage>(AgreementListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... u) throws Exception {
				return deleteRegularTransferAgreement(pa);
			}
		}.execute();
	}

	static StatusMessage deleteRegularTransferAgreement(final Object pa) throws Exception {
		// The reset comes first, so the listings are cleared whether or not the request succeeds.
		PaymentAgreementService.resetCache();

		// Deletion is a POST to the /delete sub-path. When called from PaymentAgreementService,
		// the body is just the entity key taken from a ValueObjectRegularTransfer.
		return AbstractService.restApiPostJson("payment/agreements/regulartransfers/delete", VERSION_2,
				pa, StatusMessage.class, false);
	}

	/**
	 * reject regular transfer agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> rejectRegularTransferAgreement(IResponseListener<StatusMessage> AgreementListener, final Object pa) {
		return new AbstractAsync<Void, StatusMessage>(AgreementListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... p) throws Exception {
				return rejectRegularTransferAgreement(pa);
			}
		}.execute();
	}

	static StatusMessage rejectRegularTransferAgreement(final Object pa) throws Exception {
		LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		// action=REJECT is the only thing that separates a reject from an update: both are PUTs to
		// the same path, and update sends null parameters.
		params.add("action", "REJECT");
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPutJson( "payment/agreements/regulartransfers", VERSION_2,
				pa, params, StatusMessage.class, false);
	}

	/**
	 * Create new regular Transfer agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> createRegularTransferAgreement(IResponseListener<StatusMessage> AgreementListener, final ValueObjectRegularTransfer regularTransferAgreement) {
		return new AbstractAsync<Void, StatusMessage>(AgreementListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... agreement) throws Exception {
				return  createRegularTransferAgreement(regularTransferAgreement);
			}
		}.execute();
	}

	static StatusMessage createRegularTransferAgreement(final ValueObjectRegularTransfer regularTransferAgreement) throws Exception {
		// Create POSTs the value object to the base path, which update then PUTs to.
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPostJson("payment/agreements/regulartransfers", VERSION_2,
				regularTransferAgreement, StatusMessage.class, false);
	}

	/**
	 * Update existing regular Transfer agreement
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> updateRegularTransferAgreement(IResponseListener<StatusMessage> AgreementListener, final ValueObjectRegularTransfer regularTransferAgreement) {
		return new AbstractAsync<Void, StatusMessage>(AgreementListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... agreement) throws Exception {
				return  updateRegularTransferAgreement(regularTransferAgreement);
			}
		}.execute();
	}

	static StatusMessage updateRegularTransferAgreement(final ValueObjectRegularTransfer regularTransferAgreement) throws Exception {
		// Package-level here, whereas RegularPaymentService makes its update method public.
		PaymentAgreementService.resetCache();

		return AbstractService.restApiPutJson("payment/agreements/regulartransfers", VERSION_2, regularTransferAgreement, null, StatusMessage.class, false);
	}
}
