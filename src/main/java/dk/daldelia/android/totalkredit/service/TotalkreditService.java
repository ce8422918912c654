/*
 * Fetches the user's effective mortgage loans with a REST GET. The public method wraps the fetch
 * in an AbstractAsync task and reports the result to the given listener.
 */
package dk.daldelia.android.totalkredit.service;

import dk.daldelia.android.integration.AbstractService;
import dk.daldelia.android.task.AbstractAsync;
import dk.daldelia.android.task.IResponseListener;
import dk.daldelia.android.totalkredit.model.TotalkreditMortgageLoanList;

import org.springframework.http.MediaType;

public class TotalkreditService {
    /**
     * Starts the task right away and returns its wrapper; doInBackgroundImp calls the synchronous
     * fetch below.
     */
    public static AbstractAsync.AsyncTaskWrapper<Void, TotalkreditMortgageLoanList> getTotalkreditLoans(IResponseListener<TotalkreditMortgageLoanList> listener){
        return new AbstractAsync<Void, TotalkreditMortgageLoanList>(listener) {
            @Override
            protected TotalkreditMortgageLoanList doInBackgroundImp(Void... params) throws Exception {
                return TotalkreditService.getTotalkreditLoans();
            }
        }.execute();
    }

    /**
     * Package-private and blocking: exceptions from restApiGet propagate to the caller. The list
     * class is passed as the type to build from the response.
     */
    static TotalkreditMortgageLoanList getTotalkreditLoans() throws Exception {
        return AbstractService.restApiGet("totalkredit/effectivemortgageloans", 1, null, TotalkreditMortgageLoanList.class, MediaType.APPLICATION_FORM_URLENCODED);
    }
}
