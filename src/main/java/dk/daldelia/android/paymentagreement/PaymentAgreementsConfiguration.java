package dk.daldelia.android.paymentagreement;

import dk.daldelia.android.paymentagreement.avtalegiro.AvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.avtalegiro.NewAvtaleGiroFormActivity;
import dk.daldelia.android.paymentagreement.betalingsservice.BetalingsserviceFormActivity;
import dk.daldelia.android.paymentagreement.einvoice.EinvoiceFormActivity;
import dk.daldelia.android.paymentagreement.einvoicemaster.EinvoiceMasterFormActivity;
import dk.daldelia.android.paymentagreement.regulartransfer.RegularTransferFormActivity;

/**
 * Supplies the country specific states of the payment agreement screens from the host app. A
 * null state means the country does not offer that agreement type.
 */
public interface PaymentAgreementsConfiguration {

    RegularTransferFormActivity.State getRegularTransferFormState();

    BetalingsserviceFormActivity.State getBetalingsserviceFormState();

    AvtaleGiroFormActivity.State getAvtaleGiroFormState();

    EinvoiceFormActivity.State getEinvoiceFormState();

    EinvoiceMasterFormActivity.State getEinvoiceMasterFormState();

    /**
     * Creating an agreement from an offer has its own state, separate from editing one in
     * AvtaleGiroFormActivity.
     */
    NewAvtaleGiroFormActivity.State getNewAvtaleGiroFormState();

    /**
     * The state of the dashboard tile rather than of a form screen.
     */
    PaymentAgreementWidget.State getPaymentAgreementState();
}
