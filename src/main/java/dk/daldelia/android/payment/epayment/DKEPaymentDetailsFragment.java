/*
 * Detail page for DK e-payments that pays by signing directly and loads the full details by e-card
 * number through EPaymentService, using the task provider the base loading machinery asks for.
 * When the data arrives, it is shown, the payable flag is computed and the host is told the
 * payment has loaded.
 */
package dk.daldelia.android.payment.epayment;

import dk.daldelia.android.AbstractResponseListener;
import dk.daldelia.android.TaskProvider;
import dk.daldelia.android.payment.epayment.service.EPaymentService;
import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;
import dk.daldelia.android.task.AbstractAsync;

public class DKEPaymentDetailsFragment extends AbstractEPaymentDetailsFragment {

    static DKEPaymentDetailsFragment newInstance(EPaymentViewModel ePayment) {
        final DKEPaymentDetailsFragment result = new DKEPaymentDetailsFragment();
        result.setArguments(newArguments(ePayment));
        return result;
    }

    @Override
    void pay() {
        sign();
    }

    @Override
    protected TaskProvider<Void, EPaymentViewModel> getTaskProvider() {
        return new TaskProvider<Void, EPaymentViewModel>() {
            public AbstractAsync.AsyncTaskWrapper<Void, EPaymentViewModel> loadData(AbstractResponseListener<EPaymentViewModel> handler) {
                return EPaymentService.getEPaymentDetails(getEPayment().getEcardNumber(), handler);
            }

            public void dataLoaded(EPaymentViewModel loadedData) {
                // Null data leaves the details, the payable flag and the host untouched.
                if (loadedData != null) {
                    setDetails(loadedData);

                    // This check is looser than in setEPaymentDetails: it needs only a debtor
                    // resource, not its id and not a receipt. It uses isAmountValid, so a null
                    // amount counts as not payable, and it never calls epaymentPayable.
                    payable = details.getDebtorResource() != null
                            && !details.isAftaleGiro()
                            && isPaydateValid(details.getPaymentDate())
                            && isAmountValid(details.getAmount());
                    getCallback().epaymentLoaded(getEPayment());
                }
            }
        };
    }
}
