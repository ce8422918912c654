/*
 * Static client for the payment and transfer REST calls: creating payments and account transfers,
 * listing and deleting saved creditors, and reading creditor names, currencies and clearing
 * choices. Every public method that takes a listener wraps a synchronous static counterpart in an
 * AbstractAsync, starts it and returns the wrapper. The synchronous methods call AbstractService
 * directly. The two creditor lists are cached in static fields, and the static initializer
 * registers listeners that clear both caches on agreement change, logout, successful OTP and
 * certain creation events.
 */
package dk.daldelia.android.sharedpayment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.MobilebankConfiguration;
import dk.daldelia.android.OtpListenerNotificationDomainState;
import dk.daldelia.android.account.model.CreditorPayment;
import dk.daldelia.android.account.model.CreditorType;
import dk.daldelia.android.account.model.Payment;
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount;
import dk.daldelia.android.account.model.PaymentResourceCreditorPaymentCard;
import dk.daldelia.android.account.model.PaymentResourceType;
import dk.daldelia.android.account.service.AccountService;
import dk.daldelia.android.configuration.AccountIdFormatterHelper;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.integration.OTPService;
import dk.daldelia.android.integration.OnAgreementChangedListener;
import dk.daldelia.android.integration.OnLogoutListener;
import dk.daldelia.android.integration.OnTransferCreatedListener;
import dk.daldelia.android.integration.SessionHandler;
import dk.daldelia.android.model.StatusMessage;
import dk.daldelia.android.model.TransferType;
import dk.daldelia.android.sharedpayment.model.ClearingChoice;
import dk.daldelia.android.sharedpayment.model.ClearingChoiceModel;
import dk.daldelia.android.sharedpayment.model.CreditorListPaymentCard;
import dk.daldelia.android.sharedpayment.model.CreditorListTransfer;
import dk.daldelia.android.sharedpayment.model.Currency;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import org.springframework.http.MediaType;

public class TransferService {

    /**
     * Joined only in doGiro and doTransfer; getClearingChoice spells out the same prefix in its
     * own literal.
     */
    private final static String PATH = "payment/";

    /**
     * Passed as the second argument of the GET and DELETE calls; the two create posts pass the
     * literal 3 in that position instead.
     */
    public final static int VERSION_1 = 1;
    public final static int VERSION_2 = 2;

    /**
     * Base for the creditor paths below; deleteCreditorPayment writes the same prefix by hand in
     * its format string.
     */
    private static final String MISCELLANEOUS_CREDITORS = "miscellaneous/creditor/";
    private static final String MISCELLANEOUS_CREDITORS_PAYMENT_NAMES = MISCELLANEOUS_CREDITORS + "payment/names";
    private static final String MISCELLANEOUS_CREDITORS_TRANSFER_NAMES = MISCELLANEOUS_CREDITORS + "transfer/names";
    private static final String MISCELLANEOUS_CREDITORS_PAYMENTCARD = MISCELLANEOUS_CREDITORS + "payment/list";
    private static final String MISCELLANEOUS_CREDITORS_TRANSFER = MISCELLANEOUS_CREDITORS + "transfer/list";

    static {
        // Runs once when the class loads. Agreement change, logout and a successful OTP each clear
        // both creditor caches, so lists fetched before those events are not served afterwards.
        GenericListener.registerListener(new OnAgreementChangedListener() {
            @Override
            public void agreementChanged() {
                resetCreditorCache();
            }
        }, OnAgreementChangedListener.class);

        GenericListener.registerListener(new OnLogoutListener() {
            @Override
            public void loggedOut(SessionHandler originalSession) {
                resetCreditorCache();
            }
        }, OnLogoutListener.class);

        OTPService.registerSuccessfulOTPListener(new OTPService.OnSuccessfulOTPListener() {
            @Override
            public void successfulOTP(OtpListenerNotificationDomainState otpListenerNotificationDomainState) {
                resetCreditorCache();
            }
        });

        // Only a KTO transfer or an outtray giro clears the caches; doGiro notifies with sign,
        // which this listener ignores.
        registerOnTransferCreatedListener(new OnTransferCreatedListener() {
            @Override
            public void transferCreated(TransferType transferType) {
                if (transferType == TransferType.KTO) {
                    resetCreditorCache();
                }
            }

            @Override
            public void giroCreated(TransferType transferType) {
                if (transferType == TransferType.outtray) {
                    resetCreditorCache();
                }
            }
        });
    }

    /**
     * Listeners added here receive transferCreated from doTransfer and giroCreated from doGiro;
     * the static block registers its own cache listener through this method.
     */
    public static void registerOnTransferCreatedListener(OnTransferCreatedListener listener) {
        GenericListener.registerListener(listener,
                OnTransferCreatedListener.class);
    }

    public static void unregisterOnTransferCreatedListener(OnTransferCreatedListener listener) {
        GenericListener.unregisterListener(listener,
                OnTransferCreatedListener.class);
    }

    /**
     * The returned wrapper is already started; doGiro runs inside doInBackgroundImp and its
     * StatusMessage becomes the task result.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> createPayment(IResponseListener<StatusMessage> responseListener,
                                                                      final Payment<PaymentResourceCreditorPaymentCard> payment) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return doGiro(payment);
            }
        }.execute();
    }

    protected static StatusMessage doGiro(Payment<PaymentResourceCreditorPaymentCard> payment) throws Exception {
        // For KID creditors the id is passed through removeNoneDigits and written back into the
        // caller's payment object before the post, so the caller sees the changed id afterwards.
        if (payment.getCreditorResource().getCreditorType() == CreditorType.KID) {
            payment.getCreditorResource().setId(AccountIdFormatterHelper.removeNoneDigits(payment.getCreditorResource().getId()));
        }
        StatusMessage statusMessage =
                AbstractService.restApiPostJson(PATH + "createPayment", 3, payment, StatusMessage.class, true);

        // Reached only if the post returned without throwing. Every listener gets
        // giroCreated(sign), which the static block's listener does not act on, so the creditor
        // caches survive a created payment.
        GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
            @Override
            public void visit(OnTransferCreatedListener listener) {
                listener.giroCreated(TransferType.sign);
            }
        }, OnTransferCreatedListener.class);
        return statusMessage;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, String[]> getCreditorNamesForPayments(
            AbstractResponseListener<String[]> responseListener) {
        return new AbstractAsync<Void, String[]>(responseListener) {
            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorNamesForPayments();
            }
        }.execute();
    }

    /**
     * Fetched from the server on every call; unlike the creditor lists, the name lists are not
     * cached.
     */
    static String[] getCreditorNamesForPayments() throws Exception {
        return AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_PAYMENT_NAMES, VERSION_1, null, String[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, String[]> getCreditorNamesForTransfers(
            AbstractResponseListener<String[]> responseListener) {
        return new AbstractAsync<Void, String[]>(responseListener) {
            @Override
            protected String[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorNamesForTransfers();
            }
        }.execute();
    }

    /**
     * Same as the payment names but for the transfer path, also uncached.
     */
    static String[] getCreditorNamesForTransfers() throws Exception {
        return AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_TRANSFER_NAMES, VERSION_1, null, String[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> deleteCreditorPayment(
            IResponseListener<StatusMessage> responseListener,
            final CreditorPayment<?> creditorPayment) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {
            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return deleteCreditorPayment(creditorPayment);
            }
        }.execute();
    }

    /**
     * The URL segment comes from the creditor resource type: PAYMENT_CARD gives payments, any
     * other type gives transfers. For a card creditor with creditor id 7 and payment id 42, the
     * DELETE goes to miscellaneous/creditor/7/payments/42.
     */
    private static StatusMessage deleteCreditorPayment(CreditorPayment<?> creditorPayment) throws Exception {
        String path = creditorPayment.getCreditorResource().getPaymentResourceType().equals(PaymentResourceType.PAYMENT_CARD) ? "payments" : "transfers";
        AbstractService.restApiDelete(String.format("miscellaneous/creditor/%s/%s/%s",
                        creditorPayment.getCreditorId(),
                        path,
                        creditorPayment.getCreditorPaymentId()),
                VERSION_1, null, StatusMessage.class, MediaType.APPLICATION_FORM_URLENCODED);

        // Runs only after the delete call returned without throwing, so a failed delete keeps both
        // cached lists.
        resetCreditorCache();
        // The delete response is discarded; the task result handed to the listener is always null.
        return null;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, StatusMessage> doTransfer(IResponseListener<StatusMessage> responseListener,
                                                                   final Payment<PaymentResourceCreditorAccount> payment) {
        return new AbstractAsync<Void, StatusMessage>(responseListener) {

            @Override
            protected StatusMessage doInBackgroundImp(Void... params) throws Exception {
                return doTransfer(payment);
            }
        }.execute();
    }

    static StatusMessage doTransfer(final Payment<PaymentResourceCreditorAccount> payment) throws Exception {
        // The formatted creditor id is looked up in AccountService. When no account matches, the
        // raw id is rewritten by sanitizeAccountNumber, which pads the registration part; a match
        // leaves the id unchanged.
        if (AccountService.getAccountById(MobilebankConfiguration.getInstance().getAccountIdFormatter().formatAccountIdForApi(payment.getCreditorResource().getId())) == null) {//make sure creditor id is on the right format
            payment.getCreditorResource().setId(sanitizeAccountNumber(payment.getCreditorResource().getId()));
        }

        StatusMessage statusMessage =
                AbstractService.restApiPostJson(PATH + "createTransfer", 3, payment, StatusMessage.class, true);

        // Sent only after a successful post; transferCreated(KTO) makes the static block's
        // listener clear both creditor caches.
        GenericListener.notify(new GenericListener.Visitor<OnTransferCreatedListener>() {
            @Override
            public void visit(OnTransferCreatedListener listener) {
                listener.transferCreated(TransferType.KTO);
            }
        }, OnTransferCreatedListener.class);
        return statusMessage;
    }

    /**
     * Expects a registration part, a dot, then an account part, and left-pads the registration
     * part with zeros to four characters. Example: "123.4567" splits into "123" and "4567";
     * "0000".substring(3) is "0", giving "0123.4567". Input without a dot throws
     * ArrayIndexOutOfBoundsException, and a registration part longer than four characters makes
     * substring throw.
     */
    private static String sanitizeAccountNumber(final String accountNumberForApi) {
        String[] split = accountNumberForApi.split("\\.");
        String regnr = split[0];
        String kontonr = split[1];

        String zeros = "0000";
        String substring = zeros.substring(regnr.length());
        return substring + regnr + "." + kontonr;
    }

    /**
     * Clearing both fields forces the next request for each list to go to the server again.
     */
    private static void resetCreditorCache() {
        creditorTransferCache = null;
        creditorPaymentCardCache = null;
    }


    /**
     * Null means not loaded. Any non-null array, even an empty one, is served unchanged until
     * resetCreditorCache runs.
     */
    static CreditorListTransfer[] creditorTransferCache = null;

    public static AbstractAsync.AsyncTaskWrapper<Void, CreditorListTransfer[]> getCreditorTransferList(
            IResponseListener<CreditorListTransfer[]> responseListener) {
        return new AbstractAsync<Void, CreditorListTransfer[]>(responseListener) {
            @Override
            protected CreditorListTransfer[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorListTransfer();
            }
        }.execute();
    }

    /**
     * Returns the cached array itself, so every caller after the first fetch shares one instance.
     */
    static CreditorListTransfer[] getCreditorListTransfer() throws Exception {
        if (creditorTransferCache != null) {
            return creditorTransferCache;
        }
        // Fetched with VERSION_2, unlike the name lists. A null response leaves the cache null, so
        // the next call fetches again.
        CreditorListTransfer[] creditorListTransfer =
                AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_TRANSFER, VERSION_2, null,
                        CreditorListTransfer[].class, MediaType.APPLICATION_FORM_URLENCODED);
        creditorTransferCache = creditorListTransfer;
        return creditorTransferCache;
    }

    /**
     * Same scheme as creditorTransferCache for the payment-card creditor list, cleared by the same
     * events.
     */
    static CreditorListPaymentCard[] creditorPaymentCardCache = null;

    public static AbstractAsync.AsyncTaskWrapper<Void, CreditorListPaymentCard[]> getCreditorPaymentCardList(
            IResponseListener<CreditorListPaymentCard[]> responseListener) {
        return new AbstractAsync<Void, CreditorListPaymentCard[]>(responseListener) {
            @Override
            protected CreditorListPaymentCard[] doInBackgroundImp(Void... params) throws Exception {
                return getCreditorListPaymentCard();
            }
        }.execute();
    }

    /**
     * A hit skips the network entirely; the first call, or the first after a reset, fetches and
     * stores the array.
     */
    static CreditorListPaymentCard[] getCreditorListPaymentCard() throws Exception {
        if (creditorPaymentCardCache != null) {
            return creditorPaymentCardCache;
        }
        CreditorListPaymentCard[] creditorListPaymentCard =
                AbstractService.restApiGet(MISCELLANEOUS_CREDITORS_PAYMENTCARD, VERSION_2, null,
                        CreditorListPaymentCard[].class, MediaType.APPLICATION_FORM_URLENCODED);
        creditorPaymentCardCache = creditorListPaymentCard;
        return creditorPaymentCardCache;
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, Currency[]> getCurrenciesForTransfer(AbstractResponseListener<Currency[]> responseListener) {
        return new AbstractAsync<Void, Currency[]>(responseListener) {
            @Override
            protected Currency[] doInBackgroundImp(Void... params) throws Exception {
                return getCurrenciesForTransfer();
            }
        }.execute();
    }

    /**
     * Fetched fresh on each call and not cached.
     */
    static Currency[] getCurrenciesForTransfer() throws Exception {
        return AbstractService.restApiGet("currency/currencies/transfer", VERSION_1, null, Currency[].class, MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static AbstractAsync.AsyncTaskWrapper<Void, ClearingChoice[]> getClearingChoice(
            IResponseListener<ClearingChoice[]> responseListener) {
        return new AbstractAsync<Void, ClearingChoice[]>(responseListener) {
            @Override
            protected ClearingChoice[] doInBackgroundImp(Void... params) throws Exception {
                return getClearingChoice();
            }
        }.execute();
    }

    /**
     * Maps the two flags of the server model to a list that always starts with Standard: sameDay
     * adds Intraday and straks adds Express, in that order.
     */
    static ClearingChoice[] getClearingChoice() throws Exception {
        ClearingChoiceModel clearingChoiceModel =
                AbstractService.restApiGet("payment/clearingChoices", VERSION_2, null,
                        ClearingChoiceModel.class, MediaType.APPLICATION_FORM_URLENCODED);
        // With both flags set the result is Standard, Intraday, Express. With only straks it is
        // Standard, Express, and with neither it is Standard alone.
        if (clearingChoiceModel.isSameDay() && clearingChoiceModel.isStraks()) {
            return new ClearingChoice[]{ClearingChoice.Standard, ClearingChoice.Intraday, ClearingChoice.Express};
        } else if (clearingChoiceModel.isSameDay()) {
            return new ClearingChoice[]{ClearingChoice.Standard, ClearingChoice.Intraday};
        } else if (clearingChoiceModel.isStraks()) {
            return new ClearingChoice[]{ClearingChoice.Standard, ClearingChoice.Express};
        } else {
            return new ClearingChoice[]{ClearingChoice.Standard};
        }
    }
}
