/*
 * Host callbacks for an e-payment screen: it looks up a model by id, hears when that model is
 * loaded, updating, updated, failed or payable, and is asked to confirm deletion or edit a field.
 */
package dk.daldelia.android.sharedpayment.outbox;

import dk.daldelia.android.sharedpayment.model.EPaymentViewModel;

public interface EPaymentCallback {

    EPaymentViewModel getEPaymentDetails(String id);

    void epaymentLoaded(EPaymentViewModel epaymentResult);

    void epaymentUpdated(EPaymentViewModel epaymentResult);

    void epaymentUpdatingFailed(EPaymentViewModel epaymentResult);

    void epaymentUpdating(EPaymentViewModel epaymentResult);

    void confirmDeletionDialog(int title, int message);

    void onEditClick(Enum<?> enumValue, EPaymentViewModel payment);

    void epaymentPayable(EPaymentViewModel ePaymentDetailsItem);
}
