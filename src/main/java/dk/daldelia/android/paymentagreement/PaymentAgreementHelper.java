/*
 * Maps an agreement type string to a drawable resource and to a localized title that serves as the
 * icon's content description. Matching is exact and case-sensitive, and a null type throws
 * NullPointerException in either switch.
 */
package dk.daldelia.android.paymentagreement;

import android.content.Context;

public class PaymentAgreementHelper {

    public static int getImageResource(String agreementType) {
        // EFAKTURA_SE, EINVOICE, EINVOICE_MASTER and ECARD share one icon. Any other type returns
        // 0.
        switch (agreementType) {
            case "EFAKTURA_SE":
            case "EINVOICE":
            case "EINVOICE_MASTER":
            case "ECARD":
                return R.drawable.icon_paymentagreements_ekort;
            case "REGULAR_TRANSFER":
                return R.drawable.icon_paymentagreements_fast;
            case "REGULAR_TRANSFER_3RD_PARTY":
                return R.drawable.ic_regular_payments;
            case "BS":
                return R.drawable.icon_paymentagreements_bs;
            case "AVTALE_GIRO":
                return R.drawable.icon_avtale_giro;
            default:
                return 0;
        }
    }

    public static String getImageResourceContentDescription(Context context, String agreementType) {
        // EFAKTURA_SE and EINVOICE_MASTER have an icon above but fall to the default here. For
        // those, and for unknown types, the result is an empty string.
        switch (agreementType) {
            case "EINVOICE":
                return context.getString(R.string.payment_agreements_einvoice_title);
            case "ECARD":
                return context.getString(R.string.payment_agreements_eKort_title);
            case "BS":
                return context.getString(R.string.payment_agreements_betalingsService_title);
            case "REGULAR_TRANSFER":
                return context.getString(R.string.payment_agreements_regulartransfer_title);
            case "REGULAR_TRANSFER_3RD_PARTY":
                return context.getString(R.string.payment_agreements_regularpayments_title);
            case "AVTALE_GIRO":
                return context.getString(R.string.payment_agreements_avtaleGiro_title);
            default:
                return "";
        }
    }
}
