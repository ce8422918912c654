/*
 * Supplies per-region strategy objects that BlockCardWidget asks for its offline layout, its list
 * of phone entries, its message text and its card images. Each state maps to one BlockCardType
 * menu method and one CallHolderFactory list builder. Subclasses reuse behavior by inheritance:
 * FOState and FroesState extend DKState, TwoCardsState extends EikaCreditState, and EkoBankState
 * extends SEState, each overriding only what differs. The widget reads the active state from
 * BlockcardConfigurationProvider, so that configuration has to be set before any of these methods
 * run.
 */
package dk.daldelia.android.wallet.blockcard

import android.content.Context
import android.view.Menu
import android.view.View
import android.widget.TextView

import androidx.annotation.LayoutRes

import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createDKFOBankService
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createDKFOList
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createEikaList
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createFroesList
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createNOList
import dk.daldelia.android.wallet.blockcard.CallHolderFactory.createSEList
import dk.daldelia.android.wallet.model.CallHolder

/**
 * States describing configurations needed to tailor for specific apps.
 *
 *
 * The "DK" implementation acts as a "marker" to both "DK" and "FO"
 */
abstract class BlockCardState {
    /**
     * The state picks which region method of the given BlockCardType fills the menu, so callers
     * never branch on region themselves.
     */
    abstract fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?)

    /**
     * Builds the entries the widget turns into call rows; the widget skips any entry whose number
     * has no text.
     */
    abstract fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?>

    /**
     * Lets a state insert a region value into the text of the given view using the string resource
     * textResourceId; most states leave the view untouched.
     */
    abstract fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?)

    /**
     * Receives the card-types view so a state can reveal region-specific images; only
     * TwoCardsState changes anything.
     */
    abstract fun setupCorrectImages(v: View?)

    /**
     * Inflated by BlockCardWidget.onCreateView, which casts the view with id blockcard_listview in
     * it to a ViewGroup, so every layout here needs that container.
     */
    @get:LayoutRes
    abstract val widgetOfflineLayout: Int

    /**
     * Open so FOState and FroesState inherit its layout, phone menu, empty formatting and image
     * handling.
     */
    open class DKState: BlockCardState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline

        override fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?) {
            type.generatePhoneDKList(destination)
        }

        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            // The !! assertions throw NullPointerException if the widget passes a null context or
            // configuration.
            return createDKFOList(context!!, appConfigurationModel!!)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // nothing to do here, as there are no formatting
        }

        override fun setupCorrectImages(v: View?) {
            // nothing to do here...
        }
    }

    /**
     * Shares the DK layout and phone menu; its difference is that formatMessage fills in the bank
     * service number.
     */
    class FOState: DKState() {
        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            return createDKFOList(context!!, appConfigurationModel!!)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // Views that are not TextView are skipped silently, so changing the view type in the
            // layout turns formatting off without any error.
            if (textView is TextView) {
                val textViewRes = textView.context.getString(textResourceId)
                val bankCall = createDKFOBankService(textView.context, appConfigurationModel!!)
                // The resource is used as a format pattern: a pattern "Call %s" with a number "70
                // 12 34 56" gives "Call 70 12 34 56".
                textView.text = String.format(textViewRes, bankCall.number)
            }
        }
    }

    class NOState: BlockCardState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline_no

        override fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?) {
            type.generatePhoneNOList(destination)
        }

        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            return createNOList(context!!, appConfigurationModel!!)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // do nothing somehow
        }

        override fun setupCorrectImages(v: View?) {
            // nothing to do here...
        }
    }

    class EikaState: BlockCardState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline_no

        override fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?) {
            type.generatePhoneEikaList(destination)
        }

        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            // Unlike the other states it passes the nullable arguments straight through, leaving
            // null handling to createEikaList.
            return createEikaList(context, appConfigurationModel)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // do nothing somehow
        }

        override fun setupCorrectImages(v: View?) {
            // nothing to do here...
        }
    }

    /**
     * Open for TwoCardsState; it pairs the Eika phone menu with its own layout.
     */
    open class EikaCreditState: BlockCardState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline_eikacredit

        override fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?) {
            type.generatePhoneEikaList(destination)
        }

        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            // The call list comes from createNOList, not from createEikaList as in EikaState.
            return createNOList(context!!, appConfigurationModel!!)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // do nothing somehow
        }

        override fun setupCorrectImages(v: View?) {
            // nothing to do here...
        }
    }

    class TwoCardsState: EikaCreditState() {
        override fun setupCorrectImages(v: View?) {
            // Safe calls make a null view or a missing image id a no-op.
            v?.findViewById<View>(R.id.blockcard_image_twocards)?.let {
                it.visibility = View.VISIBLE
            }
        }
    }

    open class SEState: BlockCardState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline_se

        override fun setupCorrectPhoneNumbers(type: BlockCardType, destination: Menu?) {
            type.generatePhoneSEList(destination)
        }

        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            return createSEList(context!!, appConfigurationModel!!)
        }

        override fun formatMessage(textView: View?, textResourceId: Int, appConfigurationModel: AppConfigurationModel?) {
            // do nothing somehow
        }

        override fun setupCorrectImages(v: View?) {
            // nothing to do here...
        }
    }

    /**
     * Inherits everything from SEState except the offline layout.
     */
    class EkoBankState: SEState() {
        @LayoutRes
        override val widgetOfflineLayout: Int = R.layout.blockcard_widget_offline_ekobank
    }

    /**
     * Keeps the DK layout, menu and formatting but builds its call list with createFroesList.
     */
    class FroesState: DKState() {
        override fun getCallHolderList(context: Context?, appConfigurationModel: AppConfigurationModel?): List<CallHolder?> {
            return createFroesList(context!!, appConfigurationModel!!)
        }
    }
}
