/*
 * String constants naming the create-agreement actions, one for each agreement kind that can be
 * created.
 */
package dk.daldelia.android.paymentagreement;

public final class PaymentAgreementAction {

    public static final String ACTION_CREATE_AVTALE_GIRO = "CREATE_AVTALE_GIRO";
    public static final String ACTION_CREATE_EFAKTURA_SE = "CREATE_EFAKTURA_SE";
    public static final String ACTION_CREATE_EINVOICE_MASTER = "CREATE_EINVOICE_MASTER";
    public static final String ACTION_CREATE_REGULARTRANSFER = "CREATE_REGULAR_TRANSFER";
    /**
     * The value does not follow the constant's name: it is "CREATE_BS", which uses the same "BS"
     * key as the agreement type in PaymentAgreementHelper.
     */
    public static final String ACTION_CREATE_BETALINGSSERVICE = "CREATE_BS";
    public static final String ACTION_CREATE_REGULAR_TRANSFER_3RD_PARTY = "CREATE_REGULAR_TRANSFER_TO_3RD_PARTY";

}
