/*
 * Builds the transfer objects that are sent onward from a TransferViewModel, one for the outbox,
 * one for a direct payment and one for outbox details. Each copies amount, payment date, clearing
 * choice, debtor, creditor and the duplicate-confirmed flag. The creditor must be a
 * PaymentResourceCreditorAccount or null. The first two mappers also stamp its resource type as
 * ACCOUNT; convertObject does not, and instead carries the entity key.
 */
package dk.daldelia.android.transfer

import dk.daldelia.android.account.model.PaymentResource
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.account.model.PaymentResourceType
import dk.daldelia.android.sharedpayment.model.OutboxPaymentTransfer
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer

object ObjectMapper {
    fun convertToOutboxPaymentTransfer(transfer: TransferViewModel): OutboxPaymentTransfer {
        val outboxPaymentTransfer = OutboxPaymentTransfer()
        outboxPaymentTransfer.amount = transfer.amount
        outboxPaymentTransfer.paymentDate = transfer.paymentDate
        // The cast throws if the creditor resource is not a PaymentResourceCreditorAccount; a null
        // value passes through.
        outboxPaymentTransfer.creditorResource = transfer.creditorResource as PaymentResourceCreditorAccount?
        outboxPaymentTransfer.debtorResource = transfer.debtorResource
        outboxPaymentTransfer.clearingChoice = transfer.clearingChoice

        // After the cast the creditor's type is set to ACCOUNT; when the creditor is null the safe
        // call skips this.
        val creditorAccount = outboxPaymentTransfer.creditorResource as PaymentResourceCreditorAccount?
        creditorAccount?.paymentResourceType = PaymentResourceType.ACCOUNT

        outboxPaymentTransfer.duplicateConfirmed = transfer.duplicateConfirmed

        return outboxPaymentTransfer
    }

    /**
     * A null view model yields a transfer whose fields are all null and whose duplicate flag is
     * false. The caller's confirmed value is stored separately from duplicateConfirmed.
     */
    fun convertToPaymentTransfer(transfer: TransferViewModel?, confirmed: Boolean): PaymentTransfer {
        val paymentTransfer = PaymentTransfer()
        paymentTransfer.amount = transfer?.amount
        paymentTransfer.paymentDate = transfer?.paymentDate
        paymentTransfer.creditorResource = transfer?.creditorResource as PaymentResourceCreditorAccount?
        paymentTransfer.debtorResource = transfer?.debtorResource
        paymentTransfer.clearingChoice = transfer?.clearingChoice

        val creditorAccount = paymentTransfer.creditorResource as PaymentResourceCreditorAccount?
        creditorAccount?.paymentResourceType = PaymentResourceType.ACCOUNT

        paymentTransfer.setConfirmed(confirmed)
        paymentTransfer.duplicateConfirmed = transfer?.duplicateConfirmed ?: false

        return paymentTransfer
    }

    /**
     * Unlike the other two mappers, this one carries the entity key and leaves the creditor's
     * resource type as the view model has it.
     */
    fun convertObject(transfer: TransferViewModel): OutboxPaymentDetailsTransfer {
        val outboxPaymentTransfer = OutboxPaymentDetailsTransfer()
        outboxPaymentTransfer.amount = transfer.amount
        outboxPaymentTransfer.clearingChoice = transfer.clearingChoice
        outboxPaymentTransfer.creditorResource = transfer.creditorResource as PaymentResourceCreditorAccount?
        outboxPaymentTransfer.debtorResource = transfer.debtorResource
        outboxPaymentTransfer.paymentDate = transfer.paymentDate
        outboxPaymentTransfer.entityKey = transfer.entityKey
        outboxPaymentTransfer.duplicateConfirmed = transfer.duplicateConfirmed
        return outboxPaymentTransfer
    }
}
