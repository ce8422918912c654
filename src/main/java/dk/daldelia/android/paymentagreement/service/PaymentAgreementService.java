/*
 * Fetches, caches and routes payment agreement operations against the REST API, running each
 * request in a background task that reports to an IResponseListener. Two full listings, the flat
 * list and the grouped-by-type set, are kept in static fields. The public async methods return the
 * stored value when there is one, and otherwise call the package-level fetchers, which make the
 * GET and store the result. The static block ties resetCache to agreement-change, logout and
 * language-change events. The regular transfer and regular payment services also call resetCache
 * before their writes. Details, reject and delete take a raw agreement object plus a type string
 * and hand it to the matching per-type service.
 */
package dk.daldelia.android.paymentagreement.service;

import dk.daldelia.android.MobilebankApplication;
import dk.daldelia.android.configuration.Language;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.model.AllPaymentAgreements;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementList;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementSummaries;
import dk.daldelia.android.paymentagreement.model.ValueObjectAvtaleGiro;
import dk.daldelia.android.paymentagreement.model.ValueObjectBetalingsservice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.paymentagreement.model.ValueObjectRegularTransfer;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;
import dk.daldelia.android.util.ObjectMapperUtils;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;

public class PaymentAgreementService {
	/**
	 * API version numbers passed to the REST helpers. The per-type services import VERSION_1 and
	 * VERSION_2 statically, while this class uses 2, 3 and 4 for its own listing and summary
	 * endpoints.
	 */
	public static final int VERSION_1 = 1;
	public static final int VERSION_2 = 2;
	public static final int VERSION_3 = 3;
	public static final int VERSION_4 = 4;

	/**
	 * Name passed to SerialExecutor.getInstance. Both cached listings run on this one named
	 * executor, while summaries, details, reject and delete use the default execute().
	 */
	private static final String PAYMENT_AGREEMENT_EXECUTOR = "PAYMENT_AGREEMENT_EXECUTOR";
	/**
	 * Last flat listing from payment/agreements, or null when nothing is stored. It is set only by
	 * the package-level getPaymentAgreements and cleared by resetCache.
	 */
	private static PaymentAgreementList paymentAgreementListResponse;
	/**
	 * Last grouped listing, or null. It is set only by the package-level getAllPaymentAgreements
	 * and cleared by resetCache.
	 */
	private static AllPaymentAgreements allPaymentAgreementsResponse;

	static {
		// Runs once, when the class is first initialised. Each listener only nulls both stored
		// listings, so the next listing request goes to the server.
		GenericListener.registerListener(
				new OnAgreementChangedListener() {
					@Override
					public void agreementChanged() {
						resetCache();
					}
				},
				OnAgreementChangedListener.class);
		GenericListener.registerListener(
				new OnLogoutListener() {
					@Override
					public void loggedOut(SessionHandler originalSession) {
						resetCache();
					}
				},
				OnLogoutListener.class);
		// A language switch also drops the stored listings, so they are fetched afresh instead of
		// reusing responses obtained before the switch.
		GenericListener.registerListener(
				new MobilebankApplication.OnLanguageChangedListener() {
					@Override
					public void onLanguageChanged(Language language) {
						resetCache();
					}
				},
				MobilebankApplication.OnLanguageChangedListener.class);
		GenericListener.registerListener(
				new OnAgreementChangedListener() {
					@Override
					public void agreementChanged() {
						resetCache();
					}
				},
				OnAgreementChangedListener.class);
		GenericListener.registerListener(
				new OnLogoutListener() {
					@Override
					public void loggedOut(SessionHandler originalSession) {
						resetCache();
					}
				},
				OnLogoutListener.class);
	}

	/**
	 * Cache-or-fetch: when the field is set, the task returns it without a network call. Otherwise
	 * it calls the blocking fetcher, which fills the field for later calls.
	 */
	public static AsyncTaskWrapper<Void, AllPaymentAgreements> getAllPaymentAgreements(IResponseListener<AllPaymentAgreements> paListener) {
		return new AbstractAsync<Void, AllPaymentAgreements>(paListener) {
			@Override
			protected AllPaymentAgreements doInBackgroundImp(Void... p) throws Exception {
				if (allPaymentAgreementsResponse != null) {
					return allPaymentAgreementsResponse;
				}

				return getAllPaymentAgreements();
			}
		}.execute(SerialExecutor.getInstance(PAYMENT_AGREEMENT_EXECUTOR));
	}

	static AllPaymentAgreements getAllPaymentAgreements() throws Exception {
		// The assignment happens only if restApiGet returns. If it throws, the field keeps its
		// previous value and the exception ends the task. An empty parameter map is sent here,
		// whereas the summaries call passes null.
		allPaymentAgreementsResponse = AbstractService.restApiGet(
				"payment/agreements/groupedByType",
				VERSION_2,
				new LinkedMultiValueMap<>(),
				AllPaymentAgreements.class,
				MediaType.APPLICATION_FORM_URLENCODED);

		return allPaymentAgreementsResponse;
	}

	/**
	 * Same cache-or-fetch pattern as getAllPaymentAgreements, applied to the flat listing field.
	 */
	public static AsyncTaskWrapper<Void, PaymentAgreementList> getPaymentAgreements(IResponseListener<PaymentAgreementList> paListener) {
		return new AbstractAsync<Void, PaymentAgreementList>(paListener) {
			@Override
			protected PaymentAgreementList doInBackgroundImp(Void... p) throws Exception {
				if (paymentAgreementListResponse != null) {
					return paymentAgreementListResponse;
				}

				return getPaymentAgreements();
			}
		}.execute(SerialExecutor.getInstance(PAYMENT_AGREEMENT_EXECUTOR));
	}

	static PaymentAgreementList getPaymentAgreements() throws Exception {
		LinkedMultiValueMap<String, String> params = new LinkedMultiValueMap<>();
		// withMeta=true is the only query parameter. The response replaces whatever
		// paymentAgreementListResponse held.
		params.add("withMeta", "true");

		paymentAgreementListResponse = AbstractService.restApiGet(
				"payment/agreements",
				VERSION_4,
				params,
				PaymentAgreementList.class,
				MediaType.APPLICATION_FORM_URLENCODED);

		return paymentAgreementListResponse;
	}

	/**
	 * Never cached: every call runs a fresh GET on the default executor.
	 */
	public static AsyncTaskWrapper<Void, PaymentAgreementSummaries[]> getPaymentAgreementsSummaries (IResponseListener<PaymentAgreementSummaries[]> paListener) {
		return new AbstractAsync<Void, PaymentAgreementSummaries[]>(paListener) {
			@Override
			protected PaymentAgreementSummaries[] doInBackgroundImp(Void... pa) throws Exception {
				return getPaymentAgreementsSummaries();
			}
		}.execute();
	}

	static PaymentAgreementSummaries[] getPaymentAgreementsSummaries() throws Exception {
		return AbstractService.restApiGet("payment/agreements/summaries", VERSION_3,
				null, PaymentAgreementSummaries[].class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	/**
	 * Passes the agreement object unchanged to the details fetch chosen by type. An unknown type
	 * gives a null result. A null type makes the String switch throw NullPointerException inside
	 * the task.
	 */
	public static AsyncTaskWrapper<Void, PaymentAgreementDetails > getPaymentAgreementDetails (IResponseListener<PaymentAgreementDetails> paListener, final Object pa, final String type) {

		return new AbstractAsync<Void, PaymentAgreementDetails >(paListener) {
			@Override
			protected PaymentAgreementDetails doInBackgroundImp(Void... p) throws Exception {
				switch (type) {
					case "ECARD":
						return ECardService.getEcardAgreementDetails(pa);
					case "AVTALE_GIRO":
						return AvtaleGiroService.getAvtaleGiroAgreementDetails(pa);
					case "BS":
						return BetalingsserviceService.getBetalingsServiceAgreementDetails(pa);
					case "REGULAR_TRANSFER":
						return RegularTransferService.getRegularTransferAgreementDetails(pa);
					case "REGULAR_TRANSFER_3RD_PARTY":
						return RegularPaymentService.getRegularPaymentAgreementDetails(pa);
					// Both e-invoice kinds go to EInvoiceService, but each has its own details
					// method.
					case "EINVOICE":
						return EInvoiceService.getEinvoiceAgreementDetails(pa);
					case "EINVOICE_MASTER":
						return EInvoiceService.getEinvoiceMasterAgreementDetails(pa);
					default:
						return null;
				}
			}
		}.execute();
	}

	/**
	 * Converts the raw agreement through the shared ObjectMapper into the value-object class for
	 * its type, then sends only its entity key to that type's reject. ECARD and EINVOICE_MASTER
	 * have no case here and, like unknown types, yield null.
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> rejectPaymentAgreement (IResponseListener<StatusMessage> paListener, final Object pa, final String type) {

		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... p) throws Exception {
				switch (type){
					case "AVTALE_GIRO":
						ValueObjectAvtaleGiro valueObjectAvtaleGiro = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectAvtaleGiro.class);
						return AvtaleGiroService.rejectAvtaleGiroAgreement(valueObjectAvtaleGiro.getEntityKey());
					case "BS":
						ValueObjectBetalingsservice valueObjectBetalingsservice = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectBetalingsservice.class);
						return BetalingsserviceService.rejectBetalingsServiceAgreement(valueObjectBetalingsservice.getEntityKey());
					case "REGULAR_TRANSFER":
						ValueObjectRegularTransfer valueObjectRegularTransfer = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectRegularTransfer.class);
						return RegularTransferService.rejectRegularTransferAgreement(valueObjectRegularTransfer.getEntityKey());
					case "REGULAR_TRANSFER_3RD_PARTY":
						// Reuses the variable declared in the case above, which is legal because
						// both cases share one switch block. Both regular kinds convert to
						// ValueObjectRegularTransfer but go to different services.
						valueObjectRegularTransfer = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectRegularTransfer.class);
						return RegularPaymentService.rejectRegularPaymentAgreement(valueObjectRegularTransfer.getEntityKey());
					case "EINVOICE":
						ValueObjectEinvoice valueObjectEinvoice = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectEinvoice.class);
						return EInvoiceService.rejectEinvoiceAgreement(valueObjectEinvoice.getEntityKey());
					default:
						return null;
				}
			}
		}.execute();
	}

	/**
	 * Same dispatch as reject, but "EINVOICE_MASTER" is supported here.
	 */
	public static AsyncTaskWrapper<Void, StatusMessage> deletePaymentAgreement (IResponseListener<StatusMessage> paListener, final Object pa, final String type) {

		return new AbstractAsync<Void, StatusMessage>(paListener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... p) throws Exception {
				// ECARD is not handled and falls through to the null default. Each handled case
				// converts to its value-object class and passes on only the entity key.
				switch (type){
					case "AVTALE_GIRO":
						ValueObjectAvtaleGiro valueObjectAvtaleGiro = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectAvtaleGiro.class);
						return AvtaleGiroService.deleteAvtaleGiroAgreement(valueObjectAvtaleGiro.getEntityKey());
					case "BS":
						ValueObjectBetalingsservice valueObjectBetalingsservice = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectBetalingsservice.class);
						return BetalingsserviceService.deleteBetalingsServiceAgreement(valueObjectBetalingsservice.getEntityKey());
					case "REGULAR_TRANSFER":
						ValueObjectRegularTransfer valueObjectRegularTransfer = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectRegularTransfer.class);
						return RegularTransferService.deleteRegularTransferAgreement(valueObjectRegularTransfer.getEntityKey());
					case "REGULAR_TRANSFER_3RD_PARTY":
						valueObjectRegularTransfer = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectRegularTransfer.class);
						return RegularPaymentService.deleteRegularPaymentAgreement(valueObjectRegularTransfer.getEntityKey());
					case "EINVOICE_MASTER":
						ValueObjectEinvoiceMaster valueObjectEinvoiceMaster = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectEinvoiceMaster.class);
						return EInvoiceService.deleteEinvoiceMasterAgreement(valueObjectEinvoiceMaster.getEntityKey());

					case "EINVOICE":
						ValueObjectEinvoice valueObjectEinvoice = ObjectMapperUtils.getObjectMapper().convertValue(pa, ValueObjectEinvoice.class);
						return EInvoiceService.deleteEinvoiceAgreement(valueObjectEinvoice.getEntityKey());

					default:
						return null;
				}
			}
		}.execute();
	}

	/**
	 * Clears only the two listings. The options caches held by RegularTransferService and
	 * RegularPaymentService stay as they are.
	 */
	public static void resetCache() {
		paymentAgreementListResponse = null;
		allPaymentAgreementsResponse = null;
	}
}
