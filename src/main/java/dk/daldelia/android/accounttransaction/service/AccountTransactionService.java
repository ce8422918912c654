/*
 * Runs three account-transaction server requests off the calling thread. Each public method wraps
 * a static method of the same name that posts its key map as JSON to one endpoint and reads back
 * the reply type. The wrappers pass the result to the supplied listener through AbstractAsync and
 * return the started task. Movement details and account search go to the executor obtained under
 * one shared key, while the credit-card search is started with the plain execute().
 */
package dk.daldelia.android.accounttransaction.service;

import dk.daldelia.android.accounttransaction.model.AccountMovements;
import dk.daldelia.android.accounttransaction.model.TransactionDetailsImpl;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.AbstractAsync.AsyncTaskWrapper;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.task.SerialExecutor;

import java.util.Map;

public class AccountTransactionService {
    /**
     * Key under which SerialExecutor.getInstance is asked for an executor; using the same string
     * in both calls below makes details and search share one instance.
     */
    private static final String ACCOUNT_TRANSACTION_EXECUTOR = "ACCOUNT_TRANSACTION_EXECUTOR";

    public static AsyncTaskWrapper<Void, TransactionDetailsImpl> getAccountMovementDetail(IResponseListener<TransactionDetailsImpl> listener,
                                                                                          final Map<String, Object> transactionKey) {
        return new AbstractAsync<Void, TransactionDetailsImpl>(listener) {
            @Override
            protected TransactionDetailsImpl doInBackgroundImp(Void... params) throws Exception {
                // Resolves to the one-argument static overload below, not to this method, because
                // only the key map is passed.
                return getAccountMovementDetail(transactionKey);
            }
        }.execute(SerialExecutor.getInstance(ACCOUNT_TRANSACTION_EXECUTOR));
    }

    /**
     * Blocking call, package-private so code in this package can fetch details without the async
     * wrapper; exceptions from restApiPostJson reach the caller, or AbstractAsync when run from
     * the wrapper.
     */
    static TransactionDetailsImpl getAccountMovementDetail(final Map<String, Object> transactionKey) throws Exception {
        return AbstractService.restApiPostJson("accounts/transactions/details", 1, transactionKey, TransactionDetailsImpl.class, false);
    }


    public static AsyncTaskWrapper<Void, AccountMovements> getAccountSearch(IResponseListener<AccountMovements> listener,
                                                                            final Map<String, Object> entityRequestKey) {
        return new AbstractAsync<Void, AccountMovements>(listener) {
            @Override
            protected AccountMovements doInBackgroundImp(Void... params) throws Exception {
                return getAccountSearch(entityRequestKey);
            }
        }.execute(SerialExecutor.getInstance(ACCOUNT_TRANSACTION_EXECUTOR));
    }

    static AccountMovements getAccountSearch(final Map<String, Object> entityRequestKey) throws Exception {
        // Same request shape as the details call, but to the search endpoint and with 5 as the
        // second argument instead of 1.
        return AbstractService.restApiPostJson("accounts/transactions/search", 5, entityRequestKey, AccountMovements.class, false);
    }


    public static AsyncTaskWrapper<Void, AccountMovements> getAccountCreditcardSearch(IResponseListener<AccountMovements> listener,
                                                                                      final Map<String, Object> entityRequestKey) {

        // Unlike the two methods above, execute() is called without an executor, so this search
        // does not go through the shared ACCOUNT_TRANSACTION_EXECUTOR instance.
        return new AbstractAsync<Void, AccountMovements>(listener) {
            @Override
            protected AccountMovements doInBackgroundImp(Void... params) throws Exception {
                return getAccountCreditcardSearch(entityRequestKey);
            }
        }.execute();
    }

    private static AccountMovements getAccountCreditcardSearch(final Map<String, Object> entityRequestKey) throws Exception {
        return AbstractService.restApiPostJson("creditcardprovider/transactions/search", 1, entityRequestKey, AccountMovements.class, false);
    }


}
