/*
 * Runs the e-invoice REST calls as background tasks and keeps one cached copy of the list.
 * getEInvoices returns the cached list when there is one. clearCache empties it and bumps a
 * generation counter, so a list fetched before a clear is not stored afterwards. Every access to
 * the cache and the counter is synchronized on the class.
 */
package dk.daldelia.android.payment.einvoice.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.payment.einvoice.model.EInvoice;
import dk.daldelia.android.payment.einvoice.model.EInvoiceListSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSE;
import dk.daldelia.android.payment.einvoice.model.EInvoiceSpecification;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

/**
 * Static entry points for the Swedish e-invoice requests. The list is cached until it is cleared,
 * the agreement changes, the user logs out or an e-invoice is paid.
 */
public final class EInvoiceService {

	private static final int VERSION_1 = 1;

	private static EInvoiceListSE eInvoicesResponse;

	/**
	 * Bumped by every clearCache; a fetch stores its result only if the counter has not changed
	 * since the fetch started.
	 */
	private static int cacheGeneration;

	static {
		// The static block registers these listeners once, when the class is first initialized, so
		// before any member of this class is used nothing clears the cache on these events.
		GenericListener.registerListener(new OnAgreementChangedListener() {
			@Override
			public void agreementChanged() {
				clearCache();
			}
		}, OnAgreementChangedListener.class);

		GenericListener.registerListener(new OnLogoutListener() {
			@Override
			public void loggedOut(SessionHandler originalSession) {
				clearCache();
			}
		}, OnLogoutListener.class);
	}

	private EInvoiceService() {
	}

	public static synchronized void clearCache() {
		eInvoicesResponse = null;
		cacheGeneration++;
	}

	public static void getEInvoices(IResponseListener<EInvoiceListSE> listener) {
		new AbstractAsync<Void, EInvoiceListSE>(listener) {
			@Override
			protected EInvoiceListSE doInBackgroundImp(Void... args) throws Exception {
				final int generation;
				// The lock is not held during the network call, so two tasks started together may
				// both fetch the list.
				synchronized (EInvoiceService.class) {
					if (eInvoicesResponse != null) {
						return eInvoicesResponse;
					}
					generation = cacheGeneration;
				}
				EInvoiceListSE response = getEInvoices();
				synchronized (EInvoiceService.class) {
					// Example: a fetch reads generation 3 and a payment clears the cache to 4 in
					// the meantime. Because 3 differs from 4, this caller still gets the list, but
					// it is not cached.
					if (generation == cacheGeneration) {
						eInvoicesResponse = response;
					}
				}
				return response;
			}
		}.execute();
	}

	/**
	 * Synchronous and uncached; it runs on the caller's thread, here the background task above.
	 */
	static EInvoiceListSE getEInvoices() throws Exception {
		return AbstractService.restApiGet("einvoice/list", VERSION_1, null, EInvoiceListSE.class, MediaType.APPLICATION_FORM_URLENCODED);
	}

	public static void getDetails(IResponseListener<EInvoiceSE> listener, final EInvoice eInvoice) {
		new AbstractAsync<Void, EInvoiceSE>(listener) {
			@Override
			protected EInvoiceSE doInBackgroundImp(Void... args) throws Exception {
				return AbstractService.restApiPostJson("einvoice/details", VERSION_1, eInvoice, EInvoiceSE.class, false);
			}
		}.execute();
	}

	public static void payEInvoice(IResponseListener<StatusMessage> listener, final EInvoiceSE eInvoice) {
		new AbstractAsync<Void, StatusMessage>(listener) {
			@Override
			protected StatusMessage doInBackgroundImp(Void... args) throws Exception {
				// Cleared first, so even a failed payment makes the list load again.
				clearCache();
				return AbstractService.restApiPostJson("einvoice/pay", VERSION_1, eInvoice, StatusMessage.class, true);
			}
		}.execute();
	}

	public static void getSpecification(IResponseListener<EInvoiceSpecification> listener, final EInvoice eInvoice) {
		new AbstractAsync<Void, EInvoiceSpecification>(listener) {
			@Override
			protected EInvoiceSpecification doInBackgroundImp(Void... args) throws Exception {
				return AbstractService.restApiPostJson("einvoice/specification", VERSION_1, eInvoice, EInvoiceSpecification.class, false);
			}
		}.execute();
	}
}
