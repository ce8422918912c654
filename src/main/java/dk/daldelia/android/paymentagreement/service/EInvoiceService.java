/*
 * Wraps the e-invoice agreement REST endpoints as static calls, covering both the general paths
 * and the Swedish ones under the se paths. Most operations come in pairs. A public method takes an
 * IResponseListener, builds an AbstractAsync whose doInBackgroundImp calls a package-private
 * synchronous twin, starts it at once and returns the wrapper. The twin makes one AbstractService
 * call with a fixed path, an API version constant and a payload or entity key. The reject, update,
 * delete and master-create calls first call PaymentAgreementService.resetCache(). The
 * EfakturaSETicket that createEinvoiceAgreementSE returns is the input postToSEEfaktura takes;
 * that method posts it directly with HttpURLConnection and reports the HTTP status itself.
 */
package dk.daldelia.android.paymentagreement.service;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import dk.daldelia.android.AbstractTransactionResponseListener;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.CustomException;
import dk.daldelia.android.integration.NetworkError;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.paymentagreement.R;
import dk.daldelia.android.paymentagreement.model.CustomerData;
import dk.daldelia.android.paymentagreement.model.EfakturaSETicket;
import dk.daldelia.android.paymentagreement.model.Notification;
import dk.daldelia.android.paymentagreement.model.PaymentAgreement;
import dk.daldelia.android.paymentagreement.model.PaymentAgreementDetails;
import dk.daldelia.android.paymentagreement.model.Provider;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoice;
import dk.daldelia.android.paymentagreement.model.ValueObjectEinvoiceMaster;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.ErrorCode;
import dk.daldelia.android.task.IResponseListener;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Holds only static members and no instance state, so callers use it without creating an instance.
 */
public class EInvoiceService {

    private static final String TAG = "EInvoiceService";
    /**
     * 120 * 1000 = 120000 ms, two minutes; it is applied only as the read timeout in
     * postToSEEfaktura, and no connect timeout is set there.
     */
    private static final int READ_TIMEOUT_MILLIES = 120 * 1000;
    /**
     * API version numbers handed to AbstractService; reads, details lookups, signupEinvoiceSE and
     * createEinvoiceAgreementSE send VERSION_1, while reject, update and delete calls and the
     * master-agreement writes send VERSION_2.
     */
    private static final int VERSION_1 = 1;
    private static final int VERSION_2 = 2;


    /**
     * Starts the request immediately; execute() with no arguments passes an empty varargs array,
     * which is the same as the execute(new Void[0]) used by the other wrappers.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceAgreements(IResponseListener<PaymentAgreement[]> listener) {
        return new AbstractAsync<Void, PaymentAgreement[]>(listener) {
            @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
                return getEinvoiceAgreements();
            }
        }.execute();
    }


    /**
     * Blocking twin of the wrapper above; it runs on the calling thread and lets any exception
     * from AbstractService propagate, which AbstractAsync then turns into the listener callback.
     */
    static PaymentAgreement[] getEinvoiceAgreements() throws Exception {
        return AbstractService.restApiGet("payment/agreements/einvoices", VERSION_1, null, PaymentAgreement[].class,
                MediaType.APPLICATION_FORM_URLENCODED);
    }


	/**
	 * Same async pattern as getEinvoiceAgreements, but the work is delegated to the Swedish list
	 * call.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceAgreementsSE(IResponseListener<PaymentAgreement[]> listener) {
	    return new AbstractAsync<Void, PaymentAgreement[]>(listener) {
	        @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
	            return getEinvoiceAgreementsSE();
	        }
        }.execute(new Void[0]);
	}


	/**
	 * GET on the Swedish agreements path, with no request payload and a form-urlencoded media
	 * type.
	 */
	static PaymentAgreement[] getEinvoiceAgreementsSE() throws Exception {
	    return AbstractService.restApiGet("payment/agreements/einvoices/se", VERSION_1, null, PaymentAgreement[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}


	/**
	 * Loads the list of Swedish providers whose ids can be passed to createEinvoiceAgreementSE.
	 */
	public static AbstractAsync.AsyncTaskWrapper<Void, Provider[]> getEinvoiceProvidersSE(IResponseListener<Provider[]> listener) {
	    return new AbstractAsync<Void, Provider[]>(listener) {
	        @Override
	        protected Provider[] doInBackgroundImp(Void... params) throws Exception {
	            return getEinvoiceProvidersSE();
	        }
        }.execute(new Void[0]);
	}


	/**
	 * GET with no payload; the result is deserialised as a Provider array.
	 */
	static Provider[] getEinvoiceProvidersSE() throws Exception {
	    return AbstractService.restApiGet("payment/agreements/einvoices/se/providers", VERSION_1, null, Provider[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}


    /**
     * Begin signup for Swedish EInvoice.
     *
     * @return Status message.
     */
	public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> signupEinvoiceSE(AbstractTransactionResponseListener listener) {
	    // Unlike most wrappers, this one takes an AbstractTransactionResponseListener, which is
	    // accepted where AbstractAsync expects a listener of StatusMessage.
	    return new AbstractAsync<Void, StatusMessage>(listener) {

	        @Override
	        protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
	            return signupEinvoiceSE();
	        }
	    }.execute(new Void[0]);
	}


	/**
	 * PUT with a null body and no cache reset, unlike the other writes that use VERSION_2.
	 */
	static StatusMessage signupEinvoiceSE() throws Exception {
	    return AbstractService.restApiPutJson("payment/agreements/einvoices/se", VERSION_1, null, StatusMessage.class,
				false);
	}


	/**
     * Create a Swedish EInvoice agreement with a provider.
     *
     * @param providerId
     *            The provider to use in enroll for EInvoice
     * @return Signup ticket.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, EfakturaSETicket> createEinvoiceAgreementSE(IResponseListener<EfakturaSETicket> listener, final String providerId) {
        return new AbstractAsync<Void, EfakturaSETicket>(listener) {

            @Override
            protected EfakturaSETicket doInBackgroundImp(Void... params) throws Exception {
                return createEinvoiceAgreementSE(providerId);
            }
        }.execute(new Void[0]);
    }


	/**
	 * Sends an empty LinkedMultiValueMap as the body, so all request data is carried in the path.
	 * The providerId is concatenated without encoding; for example, "123" gives
	 * payment/agreements/einvoices/se/providers/123/agreements, and a null id becomes the literal
	 * text "null".
	 */
	static EfakturaSETicket createEinvoiceAgreementSE(final String providerId) throws Exception {
		MultiValueMap<String, String> valueObject = new LinkedMultiValueMap<String, String>();
		return AbstractService.restApiPutJson("payment/agreements/einvoices/se/providers/" + providerId +
	            "/agreements", VERSION_1, valueObject, EfakturaSETicket.class, false);
	}


    /**
     * Get E-FAKTURA agreement details.
     *
     * @param entityKey
     *            The key associated with this agreement
     * @return Payment agreement details.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEinvoiceAgreementDetails(IResponseListener<PaymentAgreementDetails> listener, final Object entityKey) {
        return new AbstractAsync<Void, PaymentAgreementDetails>(listener) {
            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                return getEinvoiceAgreementDetails(entityKey);
            }
        }.execute(new Void[0]);
    }


    /**
     * Details are fetched with a POST whose body is the entity key, so the key does not appear in
     * the URL.
     */
    static PaymentAgreementDetails getEinvoiceAgreementDetails(final Object entityKey) throws Exception {
	    return AbstractService.restApiPostJson("payment/agreements/einvoices/details", VERSION_1, entityKey,
	            PaymentAgreementDetails.class, false);
	}


    /**
     * Reject E-FAKTURA agreement.
     *
     * @param entityKey
     *            The key associated with this agreement
     * @return Status message.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> rejectEinvoiceAgreement(IResponseListener<StatusMessage> listener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return rejectEinvoiceAgreement(entityKey);
            }
        }.execute(new Void[0]);
    }


    /**
     * Builds a form map holding action=REJECT and sends it through the six-argument restApiPutJson
     * overload together with the entity key.
     */
    static StatusMessage rejectEinvoiceAgreement(final Object entityKey) throws Exception {
        MultiValueMap<String, String> valueObject = new LinkedMultiValueMap<String, String>();
        valueObject.add("action", "REJECT");
	    // Runs before the request, so the cache is reset even when the PUT then throws.
	    PaymentAgreementService.resetCache();
	    return AbstractService.restApiPutJson("payment/agreements/einvoices", VERSION_2, entityKey, valueObject, StatusMessage.class,
				false);
	}

    /***
     * Delete E-FAKTURA Agreement
     *
     * @param entityKey
     *          The key associated with this agreement.
     * @return Status message. Indicating Deletion.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteEinvoiceAgreement(IResponseListener<StatusMessage> listener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteEinvoiceAgreement(entityKey);
            }
        }.execute(new Void[0]);
    }


    /**
     * Deletion goes through a POST to a /delete path with the entity key as the body, rather than
     * an HTTP DELETE.
     */
    static StatusMessage deleteEinvoiceAgreement(final Object entityKey) throws Exception {
        PaymentAgreementService.resetCache();
        return AbstractService.restApiPostJson("payment/agreements/einvoices/delete", VERSION_2, entityKey, StatusMessage.class, false);
    }

    /**
     * Update E-FAKTURA Agreement
     *
     * @param valueObjectEinvoice
     *          Value object with the updated agreement data
     * @see {@link ValueObjectEinvoice}
     * @return Status message.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateEinvoiceAgreement(IResponseListener<StatusMessage> listener, final ValueObjectEinvoice valueObjectEinvoice) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return updateEinvoiceAgreement(valueObjectEinvoice);
            }
        }.execute(new Void[0]);
    }


    /**
     * Uses the six-argument PUT overload with the value object in the entity-key position and null
     * for the form map; the cache is reset before sending.
     */
    static StatusMessage updateEinvoiceAgreement(final ValueObjectEinvoice valueObjectEinvoice) throws Exception {
        PaymentAgreementService.resetCache();
        return AbstractService.restApiPutJson("payment/agreements/einvoices", VERSION_2, valueObjectEinvoice, null, StatusMessage.class,
                false);
    }



    /**
     * Create E-FAKTURA master agreement.
     *
     * @param valueObjectEinvoiceMaster
     *            Payload with data to create the agreement with.
     * @return Status message.
     *
     * @see {@link ValueObjectEinvoiceMaster}
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createEinvoiceMasterAgreement(IResponseListener<StatusMessage> listener, final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return createEinvoiceMasterAgreement(valueObjectEinvoiceMaster);
            }
        }.execute(new Void[0]);
    }


    /**
     * Changes the caller's object: a missing Notification is replaced by an empty one before it is
     * posted, so the caller sees the non-null value afterwards.
     */
    static StatusMessage createEinvoiceMasterAgreement(final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) throws Exception {
	    PaymentAgreementService.resetCache();
        // Ensures the payload always carries a notification object, even when the caller left it
        // unset.
        if (valueObjectEinvoiceMaster.getNotification() == null) {
            valueObjectEinvoiceMaster.setNotification(new Notification());
        }
		return AbstractService.restApiPostJson("payment/agreements/einvoice-master", VERSION_2, valueObjectEinvoiceMaster,
	            StatusMessage.class, false);
    }


    /**
     * Get E-FAKTURA master agreements.
     *
     * @return Array of payment agreements.
     */
	public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreement[]> getEinvoiceMasterAgreements(IResponseListener<PaymentAgreement[]> listener) {
	    return new AbstractAsync<Void, PaymentAgreement[]>(listener) {
	        @Override
            protected PaymentAgreement[] doInBackgroundImp(Void... params) throws Exception {
	            return getEinvoiceMasterAgreements();
	        }
        }.execute(new Void[0]);
	}


	/**
	 * Same GET shape as getEinvoiceAgreements, but on the master path.
	 */
	static PaymentAgreement[] getEinvoiceMasterAgreements() throws Exception {
	    return AbstractService.restApiGet("payment/agreements/einvoice-master", VERSION_1, null, PaymentAgreement[].class,
				MediaType.APPLICATION_FORM_URLENCODED);
	}


    /**
     * Get E-FAKTURA master agreement details.
     *
     * @param entityKey
     *            The key associated with this agreement
     * @return Payment agreement details.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, PaymentAgreementDetails> getEinvoiceMasterAgreementDetails(IResponseListener<PaymentAgreementDetails> listener, final Object entityKey) {
        return new AbstractAsync<Void, PaymentAgreementDetails>(listener) {
            @Override
            protected PaymentAgreementDetails doInBackgroundImp(Void... params) throws Exception {
                return getEinvoiceMasterAgreementDetails(entityKey);
            }
        }.execute(new Void[0]);
    }


    /**
     * Mirrors getEinvoiceAgreementDetails on the master path, also with VERSION_1 and a POST
     * carrying the key.
     */
    static PaymentAgreementDetails getEinvoiceMasterAgreementDetails(final Object entityKey) throws Exception {
	    return AbstractService.restApiPostJson("payment/agreements/einvoice-master/details", VERSION_1, entityKey,
	            PaymentAgreementDetails.class, false);
	}


    /**
     * Update E-FAKTURA master agreement.
     *
     * @param valueObjectEinvoiceMaster
     *            Payload with the updated agreement data.
     * @return Status message.
     *
     * @see {@link ValueObjectEinvoiceMaster}
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> updateEinvoiceMasterAgreement(IResponseListener<StatusMessage> listener, final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return updateEinvoiceMasterAgreement(valueObjectEinvoiceMaster);
            }
        }.execute(new Void[0]);
    }


    /**
     * Same argument layout as updateEinvoiceAgreement: the payload goes in the entity-key position
     * and the form map is null.
     */
    static StatusMessage updateEinvoiceMasterAgreement(final ValueObjectEinvoiceMaster valueObjectEinvoiceMaster) throws Exception {
	    PaymentAgreementService.resetCache();
	    return AbstractService.restApiPutJson("payment/agreements/einvoice-master", VERSION_2, valueObjectEinvoiceMaster,
				null, StatusMessage.class, false);
	}


    /**
     * Delete E-FAKTURA master agreement.
     *
     * @param entityKey
     *            The key associated with this agreement
     * @return Status message.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteEinvoiceMasterAgreement(IResponseListener<StatusMessage> listener, final Object entityKey) {
        return new AbstractAsync<Void, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteEinvoiceMasterAgreement(entityKey);
            }
        }.execute(new Void[0]);
    }


    /**
     * Resets the cache and then POSTs the key to the master /delete path.
     */
    static StatusMessage deleteEinvoiceMasterAgreement(final Object entityKey) throws Exception {
	    PaymentAgreementService.resetCache();
	    return AbstractService.restApiPostJson("payment/agreements/einvoice-master/delete", VERSION_2, entityKey,
				StatusMessage.class, false);
	}


    /**
     * Get E-FAKTURA customer data.
     *
     * @return Customer data.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, CustomerData> getCustomerData(IResponseListener<CustomerData> listener) {
        return new AbstractAsync<Void, CustomerData>(listener) {
            @Override
            protected CustomerData doInBackgroundImp(Void... params) throws Exception {
                return getCustomerData();
            }
        }.execute(new Void[0]);
    }


	/**
	 * Unlike the other endpoints, this path sits outside payment/agreements.
	 */
	static CustomerData getCustomerData() throws Exception {
		return AbstractService.restApiGet("einvoice/customer-data", VERSION_1, null,
				CustomerData.class, MediaType.APPLICATION_FORM_URLENCODED);
	}


	/**
	 * Bypasses AbstractService and AbstractAsync. It POSTs the ticket to the signup link it
	 * carries, and afterwards calls exactly one of success or error on the listener, followed by
	 * done.
	 */
	public static void postToSEEfaktura(final IResponseListener<Integer> listener, final EfakturaSETicket ticket) {
	    new AsyncTask<Void, Void, Void>() {
	        // Starts at -1 and stays -1 if an exception stops doInBackground, which sends
	        // onPostExecute down the error path.
	        int responseCode = -1;
	        @Override
	        protected Void doInBackground(Void... params) {
	            try {
	                // The target URL comes entirely from the ticket. A malformed link is caught as
	                // MalformedURLException and only logged.
	                URL url = new URL(ticket.getSignupLink());
	                HttpURLConnection con = (HttpURLConnection)url.openConnection();
	                con.setDoOutput(true);
	                con.setReadTimeout(READ_TIMEOUT_MILLIES);
	                con.setRequestMethod("POST");

	                // Uri.Builder percent-encodes the value, so the body is a single form pair
	                // such as ticket=abc%20d.
	                Uri.Builder builder = new Uri.Builder().appendQueryParameter("ticket", ticket.getTicket());
	                String query = builder.build().getEncodedQuery();
	                // Getting the output stream opens the connection, and closing the writer
	                // flushes the body before the status is read.
	                OutputStream os = con.getOutputStream();
	                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
	                writer.write(query);
	                writer.close();
	                os.close();
	                con.connect();
	                // Reads the HTTP status; an IOException here is logged and leaves responseCode
	                // at -1.
	                responseCode = con.getResponseCode();
	            } catch (MalformedURLException e) {
	                Log.e(TAG, "Exception: ", e);
	            } catch (IOException e) {
	                Log.e(TAG, "Exception: ", e);
	            }
	            return null;
	        }

	        @Override
	        protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Only exactly 200 counts as success; other statuses such as 201 or a redirect,
                // and -1 from a failure, take the error branch.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    listener.success(new Integer(responseCode));
                } else {
                    // The NetworkError passed in returns null for its error code, message and
                    // title, and false for clear-cache and retry; the title and message the user
                    // sees come from the setters below.
                    CustomException customException = new CustomException(new NetworkError() {

                        @Override
                        public ErrorCode getErrorCode() {
                            return null;
                        }

                        @Override
                        public String getMessage() {
                            return null;
                        }

                        @Override
                        public String getTitle() {
                            return null;
                        }

                        @Override
                        public boolean isClearCache() {
                            return false;
                        }

                        @Override
                        public boolean isRetry() {
                            return false;
                        }
                    });

                    // Sets string resource ids rather than text on the exception, so the same
                    // error texts are shown for every failure cause.
                    customException.setTitle(R.string.sdc_api_error_1005_title);
                    customException.setMessage(R.string.sdc_api_error_1005_info);

                    // Passes -1 as the second argument whatever the real status was.
                    listener.error(customException, -1);
                }
                // Called after either branch, so listeners can rely on done() as the final
                // callback.
                listener.done();
            }

	    }.execute(new Void[0]);
	}

}
