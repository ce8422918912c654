/*
 * Loads, caches and changes future payments through the server, with each public method running
 * its request in an AbstractAsync task and reporting to an IResponseListener. Pending-transfer
 * lists are cached per account number in a static map, and a static initializer registers
 * listeners so that agreement change, logout and account reset each replace that map with an empty
 * one. Delete, deactivate, reactivate and pay first post to the server, then clear the cache, then
 * call the matching Callback method through GenericListener.notify. Clearing choices are read with
 * a GET and turned into an array of FuturePaymentClearingChoice values.
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoice;
import dk.daldelia.android.accounttransaction.model.FuturePaymentClearingChoiceModel;
import dk.daldelia.android.accounttransaction.model.FuturePaymentDetails;
import dk.daldelia.android.accounttransaction.model.FuturePaymentRequest;
import dk.daldelia.android.accounttransaction.model.PendingTransfer;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;

import java.util.HashMap;
import java.util.Map;

import org.springframework.http.MediaType;

public class FuturePaymentService {
    /**
     * Receives the outcome of the four changing operations; each method is called through
     * GenericListener.notify with Callback.class after the server call returned and the cache was
     * cleared, and never when that call threw.
     */
    public interface Callback {
        void futurePaymentDetailsDeleted();

        void futurePaymentDetailsStopped();

        void futurePaymentDetailsRestored();

        void futurePaymentDetailsPayed();
    }

    static {
        // Runs once when the class is loaded; all three registrations lead to reset(), so lists
        // cached under an earlier agreement, session or account state are not returned afterwards.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                reset();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler originalSession) {
                reset();
            }
        }, OnLogoutListener.class);

        AccountService.registerOnAccountResetListener(new AccountService.OnAccountReset() {
            @Override
            public void accountReset() {
                reset();
            }
        });
    }

    /**
     * Cache of pending-transfer lists keyed by account number; filled only by getFuturePayments
     * and replaced, not cleared, by reset().
     */
    private static Map<String, PendingTransfer> futurePaymentsMap = new HashMap<>();

    /**
     * Assigns a new empty map rather than clearing the old one; the next getFuturePayments call
     * for any account then misses and fetches from the server.
     */
    private static void reset(){
        futurePaymentsMap = new HashMap<>();
    }

    /**
     * Returns nothing, unlike the other public methods, so the caller cannot hold the task; the
     * account number travels as the execute parameter and is read back as params[0].
     */
    public static void getFuturePayments(IResponseListener<PendingTransfer> listener, String accountNo) {
        new AbstractAsync<String, PendingTransfer>(listener) {
            @Override
            protected PendingTransfer doInBackgroundImp(String... params) throws Exception {
                return getFuturePayments(params[0]);
            }

        }.execute(accountNo);
    }

    /**
     * Cache-first lookup: a hit returns the stored object without any request. On a miss the list
     * is posted for that account and stored under accountNo; a null reply is stored too but reads
     * as a miss, so it is requested again next time. Example: two calls for the same account with
     * no reset in between make one request.
     */
    static PendingTransfer getFuturePayments(String accountNo) throws Exception {
        final PendingTransfer pendingTransfer = futurePaymentsMap.get(accountNo);
        if (pendingTransfer != null) {
            return pendingTransfer;
        }
        final PendingTransfer pendingTransferFromNet = AbstractService.restApiPostJson("futurepayment/list",
                1,
                new FuturePaymentRequest(accountNo),
                PendingTransfer.class, false);

        futurePaymentsMap.put(accountNo, pendingTransferFromNet);
        return pendingTransferFromNet;
    }

    public static AsyncTaskWrapper<Void, FuturePaymentDetails> getFuturePaymentTransferDetail(IResponseListener<FuturePaymentDetails> listener,
                                                                                              final Object entityKey) {
        return new AbstractAsync<Void, FuturePaymentDetails>(listener) {
            @Override
            protected FuturePaymentDetails doInBackgroundImp(Void... params) throws Exception {
                return getFuturePaymentTransferDetail(entityKey);
            }
        }.execute();
    }

    /**
     * Posts the key object as given, so the caller decides its shape; nothing here is cached.
     */
    static FuturePaymentDetails getFuturePaymentTransferDetail(final Object entityKey) throws Exception {
        return AbstractService.restApiPostJson("futurepayment/transferDetails", 1, entityKey, FuturePaymentDetails.class, false);
    }

    public static AsyncTaskWrapper<Void, FuturePaymentDetails> getFuturePaymentPaymentCardDetail(IResponseListener<FuturePaymentDetails> listener,
                                                                                                 final Object entityKey) {
        return new AbstractAsync<Void, FuturePaymentDetails>(listener) {
            @Override
            protected FuturePaymentDetails doInBackgroundImp(Void... params) throws Exception {
                return getFuturePaymentPaymentCardDetail(entityKey);
            }
        }.execute();
    }

    static FuturePaymentDetails getFuturePaymentPaymentCardDetail(Object entityKey) throws Exception {
        // Drops every cached list before fetching card-payment details, so the next
        // getFuturePayments call for any account goes to the server.
        reset();
        return AbstractService.restApiPostJson("futurepayment/paymentCardDetails", 1, entityKey, FuturePaymentDetails.class, false);
    }

    public static AsyncTaskWrapper<Object, StatusMessage> deleteFuturePayment(IResponseListener<StatusMessage> listener,
                                                                              final Object entityKey) {
        return new AbstractAsync<Object, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
                try {
                    // Posted with true as the last argument, unlike the read calls, which pass
                    // false; if it throws, reset and notify are skipped and the exception goes to
                    // AbstractAsync.
                    final StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/delete", 2, entityKey, StatusMessage.class, true);
                    // The cache is cleared before listeners are notified, so a listener that
                    // reloads the list at once gets it from the server.
                    reset();
                    notifyFuturePaymentDeleted();
                    return statusMessage;
                } catch (Exception e) {
                    throw e;
                }
            }

            // Calls futurePaymentDetailsDeleted on the Callback listeners that
            // GenericListener.notify visits for Callback.class.
            private void notifyFuturePaymentDeleted() {
                GenericListener.notify(new GenericListener.Visitor<Callback>() {

                    @Override
                    public void visit(Callback listener) {
                        listener.futurePaymentDetailsDeleted();
                    }
                }, Callback.class);
            }

        }.execute();
    }

    /**
     * Same flow as delete: deactivate, clear the cache, then notify. The key is also passed to
     * execute but read from the captured field.
     */
    public static AsyncTaskWrapper<Object, StatusMessage> stopFuturePayment(IResponseListener<StatusMessage> listener,
                                                                            final Object entityKey) {
        return new AbstractAsync<Object, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
                try {
                    final StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/deactivate", 2, entityKey, StatusMessage.class, true);
                    // Runs only after the deactivation post succeeded, so a failed stop leaves the
                    // cached list and the listeners untouched.
                    reset();
                    notifyFuturePaymentStopped();
                    return statusMessage;
                } catch (Exception e) {
                    throw e;
                }
            }

            private void notifyFuturePaymentStopped() {
                GenericListener.notify(new GenericListener.Visitor<Callback>() {

                    @Override
                    public void visit(Callback listener) {
                        listener.futurePaymentDetailsStopped();
                    }
                }, Callback.class);
            }
        }.execute(entityKey);
    }

    /**
     * Same flow as delete: reactivate, clear the cache, then notify.
     */
    public static AsyncTaskWrapper<Object, StatusMessage> restoreFuturePayment(IResponseListener<StatusMessage> listener,
                                                                               final Object entityKey) {
        return new AbstractAsync<Object, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(Object... params) throws Exception {
                try {
                    final StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/reactivate", 2, entityKey, StatusMessage.class, true);
                    // Same order as stop: a failed reactivation throws before this line, so the
                    // cache stays and no listener is told.
                    reset();
                    notifyFuturePaymentRestored();
                    return statusMessage;
                } catch (Exception e) {
                    throw e;
                }
            }

            private void notifyFuturePaymentRestored() {
                GenericListener.notify(new GenericListener.Visitor<Callback>() {

                    @Override
                    public void visit(Callback listener) {
                        listener.futurePaymentDetailsRestored();
                    }
                }, Callback.class);
            }

        }.execute(entityKey);
    }

    /**
     * The chosen clearing option and the payment's entity key are sent together; both come from
     * the captured parameters, so the details object passed to execute is not read inside the
     * task.
     */
    public static AsyncTaskWrapper<FuturePaymentDetails, StatusMessage> payFuturePayment(IResponseListener<StatusMessage> listener,
                                                                                         final FuturePaymentDetails futurePaymentDetails,
                                                                                         final FuturePaymentClearingChoice clearingChoice) {
        return new AbstractAsync<FuturePaymentDetails, StatusMessage>(listener) {
            @Override
            protected StatusMessage doInBackgroundImp(FuturePaymentDetails... params) throws Exception {
                // The request body is a map with two keys, clearingChoice and
                // paymentIdentification; a null futurePaymentDetails makes getEntityKey throw
                // NullPointerException inside the task, before any request.
                final Map<String, Object> payFuturePaymentMap = new HashMap<>();

                payFuturePaymentMap.put("clearingChoice", clearingChoice);
                payFuturePaymentMap.put("paymentIdentification", futurePaymentDetails.getEntityKey());

                try {
                    StatusMessage statusMessage = AbstractService.restApiPostJson("futurepayment/pay", 2, payFuturePaymentMap, StatusMessage.class, true);
                    // Paying changes the pending list, so the cache is dropped before the Callback
                    // listeners hear of it.
                    reset();
                    notifyFuturePaymentPayed();
                    return statusMessage;
                } catch (Exception e) {
                    throw e;
                }
            }

            private void notifyFuturePaymentPayed() {
                GenericListener.notify(new GenericListener.Visitor<Callback>() {

                    @Override
                    public void visit(Callback listener) {
                        listener.futurePaymentDetailsPayed();
                    }
                }, Callback.class);
            }

        }.execute(futurePaymentDetails);
    }

    public static AsyncTaskWrapper<Void, FuturePaymentClearingChoice[]> getClearingChoice(IResponseListener<FuturePaymentClearingChoice[]> listener) {
        return new AbstractAsync<Void, FuturePaymentClearingChoice[]>(listener) {
            @Override
            protected FuturePaymentClearingChoice[] doInBackgroundImp(Void... params) throws Exception {
                return getClearingChoice();
            }
        }.execute();
    }

    /**
     * A GET with no parameters and a form-urlencoded media type; the two flags on the reply decide
     * which options besides Standard are offered, and the result is not cached.
     */
    static FuturePaymentClearingChoice[] getClearingChoice() throws Exception {
        final FuturePaymentClearingChoiceModel futurePaymentClearingChoiceModel = AbstractService.restApiGet("payment/clearingChoices",
                2,
                null,
                FuturePaymentClearingChoiceModel.class,
                MediaType.APPLICATION_FORM_URLENCODED);

        // Standard always comes first; isSameDay adds Intraday and isStraks adds Express, in that
        // order. Example: isSameDay true and isStraks false skips this branch and returns
        // Standard, Intraday.
        if (futurePaymentClearingChoiceModel.isSameDay() && futurePaymentClearingChoiceModel.isStraks()) {
            return new FuturePaymentClearingChoice[]{FuturePaymentClearingChoice.Standard, FuturePaymentClearingChoice.Intraday, FuturePaymentClearingChoice.Express};
        }

        if (futurePaymentClearingChoiceModel.isSameDay()) {
            return new FuturePaymentClearingChoice[]{FuturePaymentClearingChoice.Standard, FuturePaymentClearingChoice.Intraday};
        }

        if (futurePaymentClearingChoiceModel.isStraks()) {
            return new FuturePaymentClearingChoice[]{FuturePaymentClearingChoice.Standard, FuturePaymentClearingChoice.Express};
        }

        // Neither flag is set, so only Standard is offered.
        return new FuturePaymentClearingChoice[]{FuturePaymentClearingChoice.Standard};
    }
}
