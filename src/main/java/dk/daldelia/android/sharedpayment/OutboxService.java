/*
 * Wraps the outbox REST endpoints under "outbox/" as method pairs. Each public method starts an
 * AbstractAsync task that reports to an IResponseListener, and a package-private static overload
 * makes the blocking AbstractService call. Only the outbox list is kept, in a static cache. The
 * static initializer registers listeners that clear that cache when the agreement changes, the
 * outbox changes, an OTP succeeds, an outtray transfer or giro is created, or an e-payment is
 * outboxed. After a successful post, the create, update and delete calls send GenericListener
 * notifications, and those reach the same listeners and clear the cache.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.configuration.AccountIdFormatterHelper;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnEPaymentChanged;
import dk.daldelia.android.integration.OnOutboxChanged;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.responses.EPaymentInvoiceLinkResponse;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxDetailsPaymentCard;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentListItem;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceipt;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPaymentDetails;
import dk.daldelia.android.sharedpayment.outbox.model.OutboxReceiptPayments;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class OutboxService {


    private static final String PATH = "outbox/";

    /**
     * Outbox list shared by every caller of loadOutbox. A null value means it was never loaded or
     * was cleared by reset(), and the next load fetches it again.
     */
    private static OutboxPaymentListItem[] mCache;
    /**
     * Key passed to SerialExecutor.getInstance in getOutbox. Only the list load uses this named
     * executor; every other task here calls the plain execute().
     */
    private static final String OUTBOX_EXECUTOR = "OUTBOX_EXECUTOR";


    static {
        // Runs once, when the class is first initialized, so cache invalidation is only wired up
        // after OutboxService is first touched. Every listener registered below only nulls the
        // cache and does no other work.
        GenericListener.registerListener(
            new OnAgreementChangedListener() {

                @Override
                public void agreementChanged() {
                    reset();
                }
            }, OnAgreementChangedListener.class
        );
        // Uses the same public registration that outside code uses, so the outboxChanged and
        // outboxDeleted notifications sent by updateExistingTransfer, updateExistingPayment and
        // delete come back here and clear the cache.
        registerOnOutboxChanged(new OnOutboxChanged() {
            @Override
            public void outboxDeleted() {
                reset();
            }

            @Override
            public void outboxChanged() {
                reset();
            }
        });
        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                reset();
            }
        });
        
        // Only TransferType.outtray clears the cache. createTransfer and createPayment both fire
        // giroCreated(outtray), so either one clears it through this listener.
        GenericListener.registerListener(
                new OnTransferCreatedListener() {
                    @Override
                    public void transferCreated(TransferType transferType) {
                        if (transferType == TransferType.outtray) {
                            reset();
                        }
                    }

                    @Override
                    public void giroCreated(TransferType transferType) {
                        if (transferType == TransferType.outtray) {
                            reset();
                        }
                    }
                }, OnTransferCreatedListener.class
        );
        GenericListener.registerListener(new OnEPaymentChanged() {
            @Override
            public void onEPaymentOutboxed() {
                reset();
            }

            // Deleting or paying an e-payment leaves the cached list as it is; only
            // onEPaymentOutboxed clears it.
            @Override
            public void onEPaymentDeleted() {

            }

            @Override
            public void onEPaymentPayed() {

            }
        }, OnEPaymentChanged.class);
    }


    public static void registerOnOutboxChanged( OnOutboxChanged onOutboxChanged) {
        GenericListener.registerListener(
                onOutboxChanged, OnOutboxChanged.class
        );
    }

    public static void unregisterOnOutboxChanged( OnOutboxChanged onOutboxChanged) {
        GenericListener.unregisterListener(onOutboxChanged, OnOutboxChanged.class);
    }

    /**
     * Clears the cached outbox list.
     */
    private static void reset() {
        mCache = null;
    }

    /**
     * Runs the blocking overload below on a background task and delivers its result or exception
     * to responseListener.
     */
    @Deprecated
    public static AbstractAsync.AsyncTaskWrapper<Void, EPaymentInvoiceLinkResponse> getEpaymentInvoice(
            final String invoiceId,
            IResponseListener<EPaymentInvoiceLinkResponse> responseListener ) {

        return new AbstractAsync<Void, EPaymentInvoiceLinkResponse>( responseListener) {
            @Override
            protected EPaymentInvoiceLinkResponse doInBackgroundImp(Void... params) throws Exception {
                return getEpaymentInvoice( invoiceId );
            }
        }.execute();
    }
    /**
     * @see AbstractService#get(java.lang.String, org.springframework.util.MultiValueMap, java.lang.Class, org.springframework.http.MediaType)
     */
    @Deprecated
    static EPaymentInvoiceLinkResponse getEpaymentInvoice( String invoiceId) throws Exception {
        // The invoice id travels as the form field "invoice_id". The path epaymentlink.json is not
        // under PATH, unlike every other endpoint here.
        MultiValueMap<String, String> params = new LinkedMultiValueMap<String,String>();
        params.add("invoice_id", invoiceId );
        return AbstractService.get( "epaymentlink.json", params, EPaymentInvoiceLinkResponse.class,
                MediaType.APPLICATION_FORM_URLENCODED );
    }

    public static AbstractAsync.AsyncTaskWrapper<Void,OutboxDetailsPaymentCard> getUnsignedEpayment(
            final Object entitykey,
            IResponseListener<OutboxDetailsPaymentCard> responseListener ) {

        return new AbstractAsync<Void,OutboxDetailsPaymentCard>( responseListener ) {

            @Override
            protected OutboxDetailsPaymentCard doInBackgroundImp(Void... params) throws Exception {
                return getUnsignedEpayment( entitykey );
            }

        }.execute();
    }
    static OutboxDetailsPaymentCard getUnsignedEpayment( Object entitykey ) throws Exception {

        // The entity key is posted as the JSON body. The result is returned directly and nothing
        // is cached or notified.
        return AbstractService.restApiPostJson(PATH + "paymentcarddetails", 1, entitykey, OutboxDetailsPaymentCard.class, false);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void,OutboxPaymentDetailsTransfer> getUnsignedTransfer(
            final Object entityId,
            IResponseListener<OutboxPaymentDetailsTransfer> responseListener ) {
        return new AbstractAsync<Void,OutboxPaymentDetailsTransfer>(responseListener) {

            @Override
            protected OutboxPaymentDetailsTransfer doInBackgroundImp(Void... params) throws Exception {
                return getUnsignedTransfer( entityId );
            }
        }.execute();
    }
    static OutboxPaymentDetailsTransfer getUnsignedTransfer( Object entityId ) throws Exception {
        // Same request shape as getUnsignedEpayment, but against transferdetails and mapped to
        // OutboxPaymentDetailsTransfer.
        return AbstractService.restApiPostJson(PATH + "transferdetails", 1, entityId, OutboxPaymentDetailsTransfer.class, false);
    }
    public static AbstractAsync.AsyncTaskWrapper<Void,Void> createTransfer(
            final Payment<PaymentResourceCreditorAccount> transfer,
            IResponseListener<Void> responseListener ) {
        // Runs on the caller's thread before the task starts and overwrites the id in the caller's
        // Payment object. A null creditor id makes sanitizeAccountNumber throw here, before any
        // request is made.
        String creditorID = transfer.getCreditorResource().getId();
        String creditorIDsanitized = sanitizeAccountNumber(creditorID);
        transfer.getCreditorResource().setId(creditorIDsanitized);

        return new AbstractAsync<Void,Void>(responseListener) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {

                // If the post throws, the notification below is skipped and the cache stays as it
                // was. On success, giroCreated(outtray) is sent even though this is a transfer,
                // and the static listener then clears the cache.
                Void result = AbstractService.restApiPostJson(PATH + "createtransfer", 2, transfer, Void.class, true);
                GenericListener.notify(
                        new GenericListener.Visitor<OnTransferCreatedListener>() {
                            @Override
                            public void visit(OnTransferCreatedListener listener) {
                                listener.giroCreated(TransferType.outtray);
                            }
                        }, OnTransferCreatedListener.class);
                return result;
            }
        }.execute();

    }
    public static AbstractAsync.AsyncTaskWrapper<Void,Void> updateExistingTransfer(
            final OutboxPaymentDetailsTransfer transfer,
            IResponseListener<Void> responseListener ) {
        // Same creditor-id normalization as createTransfer, also done synchronously and in place
        // on the passed transfer.
        String creditorID = transfer.getCreditorResource().getId();
        String creditorIDsanitized = sanitizeAccountNumber(creditorID);
        transfer.getCreditorResource().setId(creditorIDsanitized);
        return new AbstractAsync<Void,Void>(responseListener) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return updateExistingTransfer( transfer );
            }
        }.execute();
    }
    static Void updateExistingTransfer( OutboxPaymentDetailsTransfer transfer ) throws Exception {
        Void result = AbstractService.restApiPostJson(PATH + "updatetransfer", 2, transfer, Void.class, true);
        // Sent from the background thread, and only after the post returns without throwing. It
        // reaches this class's own OnOutboxChanged listener and clears the cache.
        GenericListener.notify(
                new GenericListener.Visitor<OnOutboxChanged>() {
                    @Override
                    public void visit(OnOutboxChanged listener) {
                        listener.outboxChanged();
                    }
                }, OnOutboxChanged.class );
        return result;
    }


    public static AbstractAsync.AsyncTaskWrapper<Void,Void> updateExistingPayment(
            final OutboxDetailsPaymentCard payment,
            IResponseListener<Void> responseListener ) {
        // Only KID creditors are rewritten, replacing the id with the digits-only form from
        // AccountIdFormatterHelper. Other creditor types are sent as given. Unlike transfers, no
        // account-number padding is applied.
        if( payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            String digits = AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId());
            payment.getCreditorResource().setId(digits);

        }
        return new AbstractAsync<Void,Void>(responseListener) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                return updateExistingPayment( payment );
            }
        }.execute();
    }


    static Void updateExistingPayment( OutboxDetailsPaymentCard payment ) throws Exception {
        // Same pattern as updateExistingTransfer: post to updatepayment, then outboxChanged on
        // success.
        Void result = AbstractService.restApiPostJson(PATH + "updatepayment", 2, payment, Void.class, true);
        GenericListener.notify(
                new GenericListener.Visitor<OnOutboxChanged>() {
                    @Override
                    public void visit(OnOutboxChanged listener) {
                        listener.outboxChanged();
                    }
                }, OnOutboxChanged.class);
        return result;
    }
    public static AbstractAsync.AsyncTaskWrapper<Void,Void> createPayment(
            final Payment<PaymentResourceCreditorPaymentCard> payment,
            IResponseListener<Void> responseListener ) {
        // Same KID digit stripping as updateExistingPayment, done in place on the caller's Payment
        // before the task starts.
        if( payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            String digits = AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId());
            payment.getCreditorResource().setId(digits);

        }
        return new AbstractAsync<Void,Void>(responseListener) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                // On success it fires the same giroCreated(outtray) notification as
                // createTransfer, which clears the cache.
                Void result = AbstractService.restApiPostJson(PATH + "createpayment", 2, payment, Void.class, true);
                GenericListener.notify(
                        new GenericListener.Visitor<OnTransferCreatedListener>() {
                            @Override
                            public void visit(OnTransferCreatedListener listener) {
                                listener.giroCreated(TransferType.outtray);
                            }
                        }, OnTransferCreatedListener.class);
                return result;
            }
        }.execute();
    }

    public static AbstractAsync.AsyncTaskWrapper<Void,OutboxReceipt[]> getReceipts(
            IResponseListener<OutboxReceipt[]> responseListener ) {
        return new AbstractAsync<Void,OutboxReceipt[]>(responseListener) {

            @Override
            protected OutboxReceipt[] doInBackgroundImp(Void... params) throws Exception {
                return getReceipts();
            }
        }.execute();
    }
    static OutboxReceipt[] getReceipts( ) throws Exception {
        // Fetched fresh on each call with no query parameters; receipts are never cached.
        return AbstractService.restApiGet(PATH + "receipts", 1, null, OutboxReceipt[].class,
                MediaType.APPLICATION_FORM_URLENCODED );
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, OutboxReceiptPayments> getReceiptPayments(
            IResponseListener<OutboxReceiptPayments> responseListener,
            final String id) {
        return new AbstractAsync<Void, OutboxReceiptPayments>(responseListener) {

            @Override
            protected OutboxReceiptPayments doInBackgroundImp(Void... params) throws Exception {
                return getReceiptPayments(id);
            }
        }.execute();
    }

    static OutboxReceiptPayments getReceiptPayments( String id ) throws Exception {
        // The receipt id is appended as a path segment, giving outbox/receipts/<id>.
        return AbstractService.restApiGet(PATH + "receipts/" + id, 1, null, OutboxReceiptPayments.class,
                MediaType.APPLICATION_FORM_URLENCODED );
    }

    public static AbstractAsync.AsyncTaskWrapper<Void,OutboxReceiptPaymentDetails> getReceiptPaymentDetails(
            IResponseListener<OutboxReceiptPaymentDetails> responseListener,
            final String id,
            final Object entityKey ) {
        return new AbstractAsync<Void,OutboxReceiptPaymentDetails>(responseListener) {

            @Override
            protected OutboxReceiptPaymentDetails doInBackgroundImp(Void... params) throws Exception {
                return getReceiptPaymentDetails(id, entityKey );
            }
        }.execute();
    }

    static OutboxReceiptPaymentDetails getReceiptPaymentDetails( String id , Object entityKey ) throws Exception {
        // Combines both inputs: the receipt id goes into the path and the entity key into the JSON
        // body.
        return AbstractService.restApiPostJson(PATH + "receipts/" + id + "/details", 1,entityKey,  OutboxReceiptPaymentDetails.class, false);
    }

    /**
     * Returns the cached array when present; otherwise it fetches outbox/list and stores the
     * result. Every caller gets the same array instance until reset(), so changing its elements
     * changes what later callers see. If the fetch throws, mCache stays null and the next call
     * tries again.
     */
    static OutboxPaymentListItem[] loadOutbox() throws Exception {
        if( mCache == null ) {
            mCache = AbstractService.restApiGet(PATH + "list", 1, null, OutboxPaymentListItem[].class, MediaType.APPLICATION_FORM_URLENCODED);
        }

        return mCache;
    }
    /**
     * Returns nothing, unlike the other public methods, so callers cannot keep a handle to the
     * task. It goes through the named serial executor instead of the default one.
     */
    public static void getOutbox(
            IResponseListener<OutboxPaymentListItem[]> responseListener){
        new AbstractAsync<Void,OutboxPaymentListItem[]>( responseListener) {

            @Override
            protected OutboxPaymentListItem[] doInBackgroundImp(Void... params) throws Exception {
                return loadOutbox();
            }
        }.execute( SerialExecutor.getInstance( OUTBOX_EXECUTOR ) );
    }

    public static AbstractAsync.AsyncTaskWrapper<Void,StatusMessage> payPayments(
            final Object[] entityKeys,
            IResponseListener<StatusMessage> responseListener ) {
        return new AbstractAsync<Void,StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {

                return payPayments( entityKeys );
            }
        }.execute();
    }
    static StatusMessage payPayments( Object[] entityKeys ) throws Exception {
        // Sends no outbox notification, so the cached list is only cleared if one of the static
        // initializer's listeners fires from elsewhere.
        return AbstractService.restApiPostJson(PATH + "paypayments", 2, entityKeys, StatusMessage.class, true);
    }

    public static void deletePayments( final Object[] entityKeys, IResponseListener<Void> responseListener ) {
        new AbstractAsync<Void,Void>(responseListener) {

            @Override
            protected Void doInBackgroundImp(Void... params) throws Exception {
                // Delegates to delete, which both posts the keys and sends the outboxDeleted
                // notification.
                return delete( entityKeys );
            }
        }.execute();

    }
    static Void delete( Object[] entityKeys ) throws Exception {
        // If the post throws, outboxDeleted is not sent. On success the static listener clears the
        // cache.
        Void result = AbstractService.restApiPostJson(PATH + "delete", 1, entityKeys, Void.class, true);
        GenericListener.notify(
                new GenericListener.Visitor<OnOutboxChanged>() {
                    @Override
                    public void visit(OnOutboxChanged listener) {
                        listener.outboxDeleted();
                    }
                }, OnOutboxChanged.class);
        return result;
    }

    /**
     * Ids without a dot are returned unchanged. Otherwise the part before the first dot is
     * left-padded with zeros to four characters, and the part after it is kept. Any further
     * dot-separated parts are dropped, so "1.2.3" becomes "0001.2".
     */
    private static String sanitizeAccountNumber(String accountNumberForApi){
        String fullaccountnumber = accountNumberForApi;
        if(accountNumberForApi.contains(".")){

            // The limit of -1 keeps trailing empty strings, so "12." splits into ["12", ""] and
            // parts[1] exists, giving "0012.".
            String[] parts = accountNumberForApi.split("\\.", -1);
            String regnumber = parts[0];
            String accountnumber = parts[1];
            // Example: regnumber "12" gives "0000".substring(2) = "00", producing "0012.3456789"
            // for "12.3456789". With four or more characters, substring(4) is "" and nothing is
            // added.
            String paddedregnumber = "0000".substring(Math.min(4, regnumber.length())) + regnumber;
            fullaccountnumber = paddedregnumber + "." + accountnumber;
        }
        return fullaccountnumber;
    }

}
