/*
 * Lists the fields of the giro forms, each tied to the string resource used as its title.
 */
package dk.daldelia.android.payment.giro;

import dk.daldelia.android.payment.R;

public enum GiroPage
{
    SENDER_ACCOUNT(R.string.giro_account_label),
    GIRO_TYPE(R.string.giro_cardType_label),
    GIRO_REFERANCE_NO(R.string.giro_payId_label),
    GIRO_RECEIVER_ACCOUNT(R.string.giro_creditor_label),
    AMOUNT(R.string.giro_amount_label),
    DATE(R.string.giro_date_label),
    SENDER_MESSAGE(R.string.giro_senderMessage_placeholder),
    /**
     * Shares its label resource with GIRO_RECEIVER_ACCOUNT.
     */
    RECEIVER_ACCOUNT(R.string.giro_creditor_label),
    RECEIVER_OCR(R.string.giro_ocr_title),
    RECEIVER_MESSAGE(R.string.giro_receiverMessage_placeholder)
    ;
    private final int titleId;

    GiroPage(int titleId)
    {
        this.titleId = titleId;
    }

    int getTitleId()
    {
        return titleId;
    }
}
