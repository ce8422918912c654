/*
 * Shows the details of one card, passed in through the launch intent, by hosting a
 * CardDetailsFragment and answering its requests for confirmation dialogs. Each dialog is opened
 * with its own request code, and questionOk and questionCancelled route the user's answer back to
 * the fragment or on to a follow-up step. Unblocking goes through a chain of dialogs. A yes to the
 * compromised question leads to a warning that offers to call the bank. Confirming that warning
 * hands a tel: URI built from the physical card's default number to ACTION_VIEW.
 */
package dk.daldelia.android.wallet.carddetails

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.Card


import kotlin.jvm.JvmStatic

class CardDetailsActivity : AbstractSignActivity(),
    CardDetailsFragment.Callback {
    private var fragment: CardDetailsFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Looking the fragment up by tag first lets a recreated activity reuse the one the
        // fragment manager restored, instead of adding a second copy.
        fragment =
            supportFragmentManager.findFragmentByTag(TAG_CARD_DETAILS_FRAGMENT) as CardDetailsFragment?
        if (fragment == null) {
            // Requires the intent built by getLauncherIntent, because the cast to a non-null Card
            // throws if the extra is missing.
            val card = intent.getSerializableExtra(ARGUMENT_SELECTED_CARD) as Card
            fragment = CardDetailsFragment.newInstance(card)
            supportFragmentManager.beginTransaction()
                .add(mainContentFrameResourceId, fragment!!, TAG_CARD_DETAILS_FRAGMENT).commit()
        }
    }

    override fun getTitleId(): Int = R.string.wallet_cardDetails_title

    override fun onShowConfirmBlockPhysicalCardDialog() {
        showConfirmationDialog(
            R.string.wallet_blockcard_dialog_title,
            R.string.wallet_block_virtualcards_dialog_description, true,
            R.string.wallet_card_block_action,
            DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD
        )
    }

    override fun onShowConfirmUnblockVirtualCardDialog() {
        showConfirmationDialog(
            R.string.wallet_unblockcard_dialog_title,
            R.string.wallet_unblock_virtualcards_dialog_description, true,
            R.string.wallet_card_unblock_action,
            DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD
        )
    }

    override fun questionOk(requestCode: Int) {
        // Request codes are compared one by one, and any code not raised by this activity falls
        // through to the superclass.
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD == requestCode) {
            if (fragment != null) {
                fragment!!.blockPhysicalCardConfirmed()
            }
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD == requestCode) {
            if (fragment != null) {
                // Confirming the unblock dialog calls onBlockVirtualCardsConfirmed on the
                // fragment.
                fragment!!.onBlockVirtualCardsConfirmed()
            }
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED == requestCode) {
            // A yes to the compromised question does not unblock anything. It only opens a second
            // dialog whose confirm button leads to the call-bank branch.
            showConfirmationDialog(
                R.string.wallet_unblockcard_dialog_title,
                R.string.wallet_card_unblock_otherpeopleaccess_warning, true,
                R.string.wallet_call_bank_action,
                R.string.app_close_action, DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK
            )
        } else if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK == requestCode) {
            var phoneNumber: String? = null
            if (fragment != null && fragment!!.physicalCard != null) {
                // Takes the default number from the fragment's physical card, if it has one.
                phoneNumber = fragment!!.physicalCard?.phoneNumberDefault
            }
            val uri = Uri.parse("tel:$phoneNumber")
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } else {
            super.questionOk(requestCode)
        }
    }

    override fun questionCancelled(requestCode: Int) {
        // Only the compromised question reacts to cancel, where a no tells the fragment to go on
        // with the unblock. Cancels of other dialogs are ignored and not passed to the superclass.
        if (DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED == requestCode) {
            fragment!!.onCardNotCompromisedConfirmed()
        }
    }

    override fun onShowIsCardCompromisedDialog() {
        showConfirmationDialog(
            R.string.wallet_unblockcard_dialog_title,
            R.string.wallet_card_unblock_otherpeopleaccess_question, true,
            R.string.app_yes_action,
            R.string.app_no_action,
            DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED
        )
    }

    override fun isSecure(): Boolean = true

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun onShowCallBankDialog(title: String?, message: String?) {
        // Reuses the call-bank request code, so confirming this dialog dials the same card number
        // as the compromised-card path.
        showConfirmationDialog(
            title, message, true, R.string.wallet_call_bank_action,
            R.string.app_close_action, DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK
        )
    }

    companion object {
        private const val DATA_CONFIRMATION_DIALOG_REQUEST_CODE_BLOCK_PHYSICAL_CARD = 121212
        private const val DATA_CONFIRMATION_DIALOG_REQUEST_CODE_UNBLOCK_VIRTUAL_CARD = 221212
        private const val DATA_CONFIRMATION_DIALOG_REQUEST_CODE_IS_CARD_COMPROMISED = 324955
        private const val DATA_CONFIRMATION_DIALOG_REQUEST_CODE_CALL_BANK = 404455
        /**
         * Prefixed with the class name to keep the fragment tag and intent key distinct from those
         * of other classes.
         */
        private val TAG_CARD_DETAILS_FRAGMENT =
            CardDetailsActivity::class.java.name + "TAG_CARD_DETAILS_FRAGMENT"
        private val ARGUMENT_SELECTED_CARD =
            CardDetailsActivity::class.java.name + "ARGUMENT_SELECTED_CARD"

        @JvmStatic
        fun getLauncherIntent(context: Context?, card: Card?): Intent {
            val intent = Intent(context, CardDetailsActivity::class.java)
            // Stored under the key that onCreate reads back with getSerializableExtra.
            intent.putExtra(ARGUMENT_SELECTED_CARD, card)
            return intent
        }
    }
}
