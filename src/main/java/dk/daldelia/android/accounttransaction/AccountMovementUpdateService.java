/*
 * Sends a transaction's new own text to the "accounts/transactions/edittransactiontext" REST
 * endpoint on a background task. After the post returns, it notifies every Callback registered
 * through GenericListener. Screens register and unregister here to learn that a transaction
 * changed. The wrapper returned by execute() lets the caller keep hold of the running task.
 */
package dk.daldelia.android.accounttransaction;

import dk.daldelia.android.accounttransaction.model.EditTransactionTextRequest;
import dk.daldelia.android.accounttransaction.model.EditTransactionTextResponse;
import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.integration.GenericListener;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;

import java.util.Map;

public class AccountMovementUpdateService {

    /**
     * The task's String params are never read. The request is built from the captured final
     * entityKey and newOwnText.
     */
    public static AbstractAsync.AsyncTaskWrapper<String, EditTransactionTextResponse> updateAccountMovement(IResponseListener<EditTransactionTextResponse> listener, final Map<String, Object> entityKey, final String newOwnText) {

        return new AbstractAsync<String, EditTransactionTextResponse>(listener) {

            @Override
            protected EditTransactionTextResponse doInBackgroundImp(String... params) throws Exception {

                //Setup
                EditTransactionTextRequest request = new EditTransactionTextRequest();
                request.setEntityKey(entityKey);
                request.setNewOwnText(newOwnText);

                //Call
                EditTransactionTextResponse response = AbstractService.restApiPostJson("accounts/transactions/edittransactiontext", 1, request, EditTransactionTextResponse.class, false);

                //Notify listeners
                GenericListener.notify(new GenericListener.Visitor<Callback>() {
                    @Override
                    public void visit(Callback callback) {
                        // This runs inside doInBackgroundImp, so callbacks fire off the main
                        // thread, and only when restApiPostJson returned without throwing.
                        callback.onTransactionUpdated();

                    }
                }, Callback.class);

                return response;
            }
        }.execute();
    }


    /*** Callback Registration ***/
    public static void registerTransactionUpdated(Callback callback){
        // Listeners are grouped under Callback.class. A registered callback keeps receiving
        // notifications until it is passed to unregisterTransactionUpdated.
        GenericListener.registerListener(callback, Callback.class);
    }

    public static void unregisterTransactionUpdated(Callback callback){
        GenericListener.unregisterListener(callback, Callback.class);
    }

    public interface Callback{
        public void onTransactionUpdated();
    }
}
