/*
 * Holds one transfer as it is edited in the wizard. It extends PaymentTransfer with read-only
 * accessors that flatten the debtor and creditor resources into sender and receiver fields, all
 * hidden from JSON. The overridden setters for both resources and the amount replace null with an
 * empty object or Amount.NULL_VALUE. The two companion factories build an instance from an outbox
 * transfer or from any PaymentTransfer by copying non-null fields over those defaults.
 */
package dk.daldelia.android.transfer

import com.fasterxml.jackson.annotation.JsonAutoDetect
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty

import dk.daldelia.android.account.model.PaymentResourceAccount
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.model.Amount
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.model.PaymentTransfer
import dk.daldelia.android.sharedpayment.outbox.model.OutboxPaymentDetailsTransfer

import java.util.Date

@JsonAutoDetect
class TransferViewModel @JvmOverloads constructor(
        debtorResource: PaymentResourceAccount = PaymentResourceAccount(),
        creditorResource: PaymentResourceCreditorAccount = PaymentResourceCreditorAccount()
) : PaymentTransfer() {

    @get:JsonIgnore
    @set:JsonIgnore
    var creditorName: String? = null

    /**
     * The setter stores a fresh empty account instead of null, so the sender accessors have an
     * object to read from.
     */
    override var debtorResource: PaymentResourceAccount? = null
        set(value) {
            field = if (value == null) PaymentResourceAccount() else value
        }

    @get:JsonIgnore
    val senderAccountNo: String?
        get() = debtorResource?.id

    /**
     * This field is exposed to JSON in both directions. Only the outbox factory fills it; the
     * PaymentTransfer factory leaves it null.
     */
    @set:JsonProperty
    @get:JsonProperty
    var entityKey: Any? = null

    /**
     * Returns 0L only while the backing field is still null. Once the setter has run, a null
     * amount has become Amount.NULL_VALUE and that object's value is returned.
     */
    @get:JsonIgnore
    val amountAsLong: Long?
        get() = if (amount != null) amount?.value else 0L

    @get:JsonIgnore
    val transferDate: Date?
        get() = paymentDate?.toDate()

    @get:JsonIgnore
    val senderMessage: String?
        get() = debtorResource?.message

    @get:JsonIgnore
    val receiverMessage: String?
        get() = creditorResource?.message

    @get:JsonIgnore
    val receiverAccountNo: String?
        get() = creditorResource?.id

    override var amount: Amount? = null
        set(value) {
            field = value ?: Amount.NULL_VALUE
        }

    @get:JsonIgnore
    val creditorReference: String?
        get() = creditorResource?.creditorReference

    @get:JsonIgnore
    val endToEnd: String?
        get() = creditorResource?.endToEndReference

    override var creditorResource: PaymentResourceCreditorAccount? = null
        set(value) {
            field = if (value == null) PaymentResourceCreditorAccount() else value
        }

    @get:JsonIgnore
    val creditorResourceName: String?
        get() = creditorResource?.account?.name

    companion object {
        private const val serialVersionUID = 1L

        @JvmStatic
        fun getTransferViewModel(transfer: OutboxPaymentDetailsTransfer): TransferViewModel {
            // Starts from the init defaults, so a null amount or resource in the source leaves the
            // default in place. clearingChoice, paymentDate and entityKey are copied even when
            // they are null.
            val v = TransferViewModel()
            if (transfer.amount != null) {
                v.amount = transfer.amount
            }
            v.clearingChoice = transfer.clearingChoice
            if (transfer.creditorResource != null) {
                v.creditorResource = transfer.creditorResource
            }
            if (transfer.debtorResource != null) {
                v.debtorResource = transfer.debtorResource
            }
            v.paymentDate = transfer.paymentDate
            v.entityKey = transfer.entityKey
            transfer.clearingChoice = transfer.clearingChoice
            return v
        }

        @JvmStatic
        fun getTransferViewModel(payment: PaymentTransfer): TransferViewModel {
            // An existing view model is returned itself rather than copied, so later edits to the
            // result also change the argument.
            if (payment is TransferViewModel) {
                return payment
            }
            val v = TransferViewModel()
            if (payment.amount != null) {
                v.amount = payment.amount
            }
            v.clearingChoice = payment.clearingChoice
            if (payment.creditorResource != null) {
                v.creditorResource = payment.creditorResource
            }
            if (payment.debtorResource != null) {
                v.debtorResource = payment.debtorResource
            }
            v.paymentDate = payment.paymentDate
            return v
        }
    }

    /**
     * Runs after the property initializers, so each assignment goes through the overridden
     * setters. The default constructor arguments are new empty resources.
     */
    init {
        this.debtorResource = debtorResource
        this.creditorResource = creditorResource
        amount = Amount.NULL_VALUE
        clearingChoice = ClearingChoice.Unknown
    }
}
