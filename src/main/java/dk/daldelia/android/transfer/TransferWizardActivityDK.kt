/*
 * Runs the transfer wizard with DKK as the default currency. It chooses the page sequence, builds
 * the creditor-reference, end-to-end, currency and clearing pages, and writes their callbacks back
 * into the dataset. The page order comes from a State picked once from the transfer configuration,
 * while the creditor-reference preference is read again on each getPages call. The clearing and
 * date callbacks keep the two values consistent: a non-Standard clearing forces today's date, and
 * a date other than today pushes Intraday or Express back to Standard.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import android.text.format.DateUtils

import androidx.fragment.app.Fragment

import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.enumeration.CurrencyType
import dk.daldelia.android.sharedpayment.AbstractDateFragment
import dk.daldelia.android.sharedpayment.model.ClearingChoice
import dk.daldelia.android.sharedpayment.wizard.AbstractWizardFormActivity
import dk.daldelia.android.transfer.TransferCreditorReferenceFragment.FieldType

import org.joda.time.LocalDate

class TransferWizardActivityDK : AbstractTransferWizardActivity(),
        TransferCreditorReferenceFragment.CreditorReferenceListener,
        CurrencyFragment.Callback, ClearingQuestionWizardFragment.Callback {

    // The currency flow adds the currency and clearing pages when the configuration enables it
    private var state: State? = null
        get() {
            // The state is chosen on first access and cached in the backing field, so a later
            // configuration change does not switch the flow. A null configuration selects
            // DefaultState.
            if (field == null) {
                val config = TransferConfigurationProvider.getTransferConfiguration()

                field = if (config?.enableCurrencyFragment() == true) {
                    CurrencyState()
                } else {
                    DefaultState()
                }
            }
            return field
        }

    /**
     * Both message fields are capped at 20 characters in this wizard.
     */
    override val senderMessageMaxLength: Int = 20

    override val receiverMessageMaxLength: Int = 20

    /**
     * The state getter fills its field before returning, so it never yields null here.
     */
    override fun getPages(): Array<Page> = state!!.pagesList

    interface State {
        val pagesList: Array<Page>
    }

    class DefaultState : State {
        override val pagesList: Array<Page>
            get() {
                // The preference is read on every pagesList access. When it is true,
                // CREDITOR_REFERENCE and END_TO_END follow RECEIVER_MESSAGE, giving 8 pages
                // instead of 6.
                return if (PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)) {
                    arrayOf(Page.SENDER_ACCOUNT,
                            Page.AMOUNT,
                            Page.TRANSFER_DATE,
                            Page.SENDER_MESSAGE,
                            Page.RECEIVER_ACCOUNT,
                            Page.RECEIVER_MESSAGE,
                            Page.CREDITOR_REFERENCE,
                            Page.END_TO_END)
                } else {
                    arrayOf(Page.SENDER_ACCOUNT,
                            Page.AMOUNT,
                            Page.TRANSFER_DATE,
                            Page.SENDER_MESSAGE,
                            Page.RECEIVER_ACCOUNT,
                            Page.RECEIVER_MESSAGE)
                }
            }
    }

    class CurrencyState : State {
        override val pagesList: Array<Page>
            get() {
                return if (PreferenceUtils.getBoolean(PreferenceUtils.PreferenceKeys.useCreditorReference, false)) {
                    // This matches DefaultState with CURRENCY and CLEARING inserted after AMOUNT,
                    // so clearing is chosen before the date page. The flow has 10 pages with
                    // references and 8 without.
                    arrayOf(Page.SENDER_ACCOUNT,
                            Page.AMOUNT,
                            Page.CURRENCY,
                            Page.CLEARING,
                            Page.TRANSFER_DATE,
                            Page.SENDER_MESSAGE,
                            Page.RECEIVER_ACCOUNT,
                            Page.RECEIVER_MESSAGE,
                            Page.CREDITOR_REFERENCE,
                            Page.END_TO_END)
                } else {
                    arrayOf(Page.SENDER_ACCOUNT,
                            Page.AMOUNT,
                            Page.CURRENCY,
                            Page.CLEARING,
                            Page.TRANSFER_DATE,
                            Page.SENDER_MESSAGE,
                            Page.RECEIVER_ACCOUNT,
                            Page.RECEIVER_MESSAGE)
                }
            }
    }


    override fun onCreateNewAdapter(): AbstractEditFormAdapter {
        return object : EditFormAdapter(supportFragmentManager) {
            override fun getFragment(page: Page?): Fragment? {
                return when (page) {
                    // Both reference pages share one fragment class. FieldType tells
                    // onCreditorReferenceChanged which creditor field to write.
                    Page.CREDITOR_REFERENCE -> TransferCreditorReferenceFragment.newInstance(dataset?.creditorReference, getString(R.string.transfer_creditorReference_placeholder), AbstractTransferFragment.MAX_LENGTH_CREDITOR_REFERENCE, FieldType.CREDITOR_REFERENCE)
                    Page.END_TO_END -> TransferCreditorReferenceFragment.newInstance(dataset?.endToEnd, getString(R.string.transfer_endToEndReference_placeholder), AbstractTransferFragment.MAX_LENGTH_END_TO_END, FieldType.END_TO_END)
                    // A null amount opens the page with DKK preselected.
                    Page.CURRENCY -> CurrencyFragment.newInstance(if (dataset?.amount == null) CurrencyType.DKK else dataset?.amount?.currency)
                    // A null clearing choice is shown as Standard, but the dataset keeps null
                    // until onClearingSet runs.
                    Page.CLEARING -> ClearingQuestionWizardFragment.newInstance(if (dataset?.clearingChoice == null) ClearingChoice.Standard else dataset?.clearingChoice)
                    else -> super.getFragment(page)
                }
            }
        }
    }

    override fun onCreditorReferenceChanged(creditorReference: String?, fieldType: FieldType?) {
        // A null fieldType writes nothing.
        when (fieldType) {
            FieldType.CREDITOR_REFERENCE -> dataset?.creditorResource?.creditorReference = creditorReference
            FieldType.END_TO_END -> dataset?.creditorResource?.endToEndReference = creditorReference
            else -> {}
        }
    }

    override fun onChanged(currencyType: CurrencyType?) {
        // Amount(0) gives changeCurrency an object to work on, so a currency picked before any
        // amount is entered is still recorded.
        if (dataset?.amount == null) {
            dataset?.amount = Amount(0)
        }

        dataset?.amount = dataset?.amount?.changeCurrency(currencyType)
        // Choosing a currency also advances the wizard to the next page.
        nextPage()
    }

    override fun onClearingSet(clearingChoiceType: ClearingChoice?) {
        dataset?.clearingChoice = clearingChoiceType

        // Any choice other than Standard, null included, sets the payment date to today and resets
        // the date page if it is registered. For example, picking Express while next week's date
        // is selected leaves today's date.
        if (clearingChoiceType != ClearingChoice.Standard) {
            dataset?.paymentDate = LocalDate()
            (getRegisteredPage(Page.TRANSFER_DATE) as AbstractDateFragment?)?.resetDate()
        }

        nextPage()
    }

    override fun onChanged(date: LocalDate, valid: Boolean) {
        super.onChanged(date, valid)
        // This mirrors onClearingSet. With Intraday or Express selected, picking a date that is
        // not today in the device time zone clears the clearing page's selection and stores
        // Standard.
        if (dataset?.clearingChoice == ClearingChoice.Intraday || dataset?.clearingChoice == ClearingChoice.Express) {
            if (!DateUtils.isToday(date.toDate().time)) {
                (getRegisteredPage(Page.CLEARING) as ClearingQuestionWizardFragment?)?.resetClearingChoice()
                dataset?.clearingChoice = ClearingChoice.Standard
            }
        }
    }

    companion object {

        @JvmStatic
        fun getLauncherIntent(context: Context?, transfer: TransferViewModel?, page: Page?): Intent =
                Intent(context, TransferWizardActivityDK::class.java).apply {
                    // The transfer and the starting page travel as intent extras built by the base
                    // wizard's newArguments.
                    val bundle = AbstractWizardFormActivity.newArguments(transfer, page)
                    putExtras(bundle)
                }
    }
}
