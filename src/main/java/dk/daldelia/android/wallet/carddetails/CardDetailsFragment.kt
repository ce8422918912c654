/*
 * Shows one wallet card with its icon, name, subtitle, a label/value details list and a list of
 * its virtual cards, and lets the user block, unblock or delete cards through WalletService. The
 * card comes from saved state or the newInstance arguments, is held in physicalCard, and drives
 * setupCardView and the visibility of the options menu items. Options on the physical card either
 * ask the host activity's Callback to show a dialog or run the action at once, and public methods
 * such as blockPhysicalCardConfirmed start the action. Each request is skipped while isRunning is
 * set and shows a progress indicator, and a reported success refetches the cards and redraws the
 * screen with the matching card.
 */
package dk.daldelia.android.wallet.carddetails

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.model.StatusMessage
import dk.daldelia.android.ui.LabelValueRecyclerViewAdapter
import dk.daldelia.android.util.ObjectMapperUtils
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.DataStatusType
import dk.daldelia.android.wallet.model.OutputObjectOTP
import dk.daldelia.android.wallet.service.WalletService
import dk.daldelia.android.wallet.util.CardIconMapper

class CardDetailsFragment : AbstractTaskFragment() {

    /**
     * The adapter last built for the virtual card list; it is replaced each time setupCardView
     * finds virtual cards.
     */
    private var mVirtualCardAdapter: VirtualCardAdapter? = null
    /**
     * Kept from onCreateOptionsMenu so that setupCardActions can update item visibility after the
     * card changes; it stays null until the menu exists.
     */
    private var menu: Menu? = null

    /**
     * Set in onAttach from the host activity and used to ask it for confirmation and error
     * dialogs.
     */
    var callback: Callback? = null
    /**
     * The card on screen. getCards replaces it with a freshly fetched copy, and
     * onSaveInstanceState stores it.
     */
    var physicalCard: Card? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View{
        return inflater.inflate(R.layout.card_details_fragment, container, false)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement Callback; otherwise this cast throws
        // ClassCastException.
        callback = activity as Callback?
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        // Saved state is read before the arguments, so after recreation the card refreshed by
        // getCards is shown rather than the one first passed to newInstance.
        if( savedInstanceState != null){
            physicalCard = savedInstanceState.getSerializable(DATA_CARD) as Card?
        }
        if (physicalCard == null) {
            physicalCard = arguments?.getSerializable(ARGUMENT_SELECTED_CARD) as Card?
        }
        // setupCardView dereferences physicalCard with !!, so a card must come from either saved
        // state or the arguments.
        setupCardView()
    }

    override fun onResume() {
        super.onResume()
        // A request still in flight when the fragment resumes shows its progress indicator again.
        if( isRunning()) {
            showProgressIndicator()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_CARD, physicalCard)
    }

    fun setupCardView(){
        setupCardTitleView()
        setupDetailsView()
        setupCardActions()
        // Virtual cards are read from the current physicalCard, so a redraw after getCards shows
        // the updated list.
        val virtualCards = physicalCard!!.virtualCards
        val virtualCardList = findViewById(R.id.virtualCardlist) as RecyclerView
        val headerView = findViewById<View>(R.id.virtualCardlistHeader)
        // A null or empty list hides both the list and its header; the adapter is then left as it
        // was.
        if (virtualCards == null || virtualCards.isEmpty()) {
            virtualCardList.visibility = View.GONE
            headerView.visibility = View.GONE
        } else {
            virtualCardList.visibility = View.VISIBLE
            headerView.visibility = View.VISIBLE
            mVirtualCardAdapter = VirtualCardAdapter(virtualCards.toTypedArray())
            virtualCardList.adapter = mVirtualCardAdapter
        }
    }

    private fun setupCardTitleView(){
        var cardIconView = findViewById(R.id.title_view_card_image) as ImageView
        cardIconView.setImageDrawable(ContextCompat.getDrawable(requireContext(), CardIconMapper.getCardIconResId(
                physicalCard?.cardType, physicalCard?.primaryBrand, physicalCard?.secondaryBrand )))
        val cardNameView = findViewById(R.id.title_view_card_name) as TextView
        cardNameView.text = physicalCard?.cardName
        val cardNumberView = findViewById(R.id.title_view_card_number) as TextView
        cardNumberView.text = physicalCard?.subtitle
    }

    private fun setupDetailsView(){
        val labelValueRecyclerView = findViewById(R.id.card_details_list) as RecyclerView
        val adapter = LabelValueRecyclerViewAdapter(ArrayList())
        // The adapter is created with an empty list, and its mList is then replaced by the card's
        // label/value pairs, which may be null.
        adapter.mList = physicalCard?.labelValuePairs
        labelValueRecyclerView.adapter = adapter
    }

    private fun setupCardActions(){
        // setupCardActions runs from both setupCardView and onCreateOptionsMenu, and whichever
        // runs while the menu exists sets the visibility. For example, if onActivityCreated runs
        // before the menu is built, this returns early and onCreateOptionsMenu applies it later.
        if( menu == null) {
            return
        }
        val actions = physicalCard?.actions
        // With no actions on the card, both block and unblock stay hidden.
        menu?.findItem(R.id.action_block)?.isVisible = (actions != null && actions.isBlock)
        menu?.findItem(R.id.action_unblock)?.isVisible = (actions != null && actions.isUnblock)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
        inflater.inflate(R.menu.card_details_menu, menu)
        setupCardActions()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        var retVal: Boolean
        // Block on a card that has virtual cards asks the host to confirm first. Without virtual
        // cards the physical card is blocked at once, for example when virtualCards is null or
        // empty.
        if(item.getItemId() == R.id.action_block){
            var hasVirtualCards = false
            val virtualCards = if (physicalCard != null) physicalCard!!.virtualCards else null
            if (physicalCard != null && (virtualCards != null) && !virtualCards.isEmpty()) {
                hasVirtualCards = true
            }

            if (hasVirtualCards) {
                callback?.onShowConfirmBlockPhysicalCardDialog()
                retVal = true
            } else {
                blockPhysicalCardConfirmed()
                retVal = true
            }
        } else if (item.getItemId() == R.id.action_unblock) {
            var hasVirtualCards = false
            val virtualCards = physicalCard?.virtualCards
            if(physicalCard != null && virtualCards != null && !virtualCards.isEmpty()) {
                hasVirtualCards = true
            }
            if(hasVirtualCards) {
                callback?.onShowConfirmUnblockVirtualCardDialog()
            } else {
                onBlockVirtualCardsConfirmed()
            }
            retVal = true
        }else {
            retVal = super.onOptionsItemSelected(item)
        }
        return retVal
    }

    /**
     * Requires a non-null callback; it asks the host to show the compromised-card dialog.
     */
    fun onBlockVirtualCardsConfirmed() {
        callback!!.onShowIsCardCompromisedDialog()
    }

    /**
     * Unblocks the physical card shown here through the same request path that virtual card rows
     * use.
     */
    fun onCardNotCompromisedConfirmed(){
        unblockCard(physicalCard)
    }

    /**
     * Blocks the physical card with no further confirmation.
     */
    fun blockPhysicalCardConfirmed(){
        blockCard(physicalCard)
    }

    /**
     * Sends a block request for the card, which must be non-null at the call below. It does
     * nothing while another request is running. The listener reports the outcome for this card's
     * id and refreshes the cards on success.
     */
    private fun blockCard(card: Card?) {
        if (isRunning) {
            return
        }
        running()
        showProgressIndicator()
        val listener = object : AbstractTransactionResponseListener(this@CardDetailsFragment,
                        OtpListenerNotificationDomainState.WALLET) {

            // Set only when the server reports SUCCESS for this card, and read in done() to decide
            // whether to refetch.
            private var success: Boolean = false

            override fun handleStatusMessage(result: StatusMessage) {
            }
            override fun success(result: StatusMessage) {
                if (result.executionOutputObject != null) {
                    val output = result.executionOutputObject
                    try {
                        // The output object is converted to OutputObjectOTP; an
                        // IllegalArgumentException from the conversion is only logged, and no
                        // message is shown.
                        val outputObject = ObjectMapperUtils.getObjectMapper().convertValue(output.outputObject, OutputObjectOTP::class.java)
                        if (outputObject != null) {
                            // Each entry pairs a status with a card id, and only the first entry
                            // whose id matches this card, ignoring case, counts. For card "abc"
                            // with entries (non-SUCCESS,"abc") then (SUCCESS,"ABC"), the failure
                            // is reported and the loop stops. If no entry matches, nothing is
                            // shown and no refresh follows.
                            for ((first, second) in outputObject.dataList!!) {
                                if (second.equals(card!!.id, ignoreCase = true)) {
                                    if (first == DataStatusType.SUCCESS) {
                                        success = true
                                        val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                                        // With touch exploration on, the result goes into a modal
                                        // dialog that stays until dismissed, instead of a toast
                                        // that disappears by itself.
                                        if (manager.isTouchExplorationEnabled) {
                                            displayAccessibilityDialog(R.string.wallet_blockcard_success_label)
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_blockcard_success_label)
                                        }
                                    } else {
                                        // A failed block for this card sends the user to the
                                        // host's call-bank dialog with the block error texts.
                                        callback!!.onShowCallBankDialog(context?.getString(R.string.wallet_blockcard_dialog_title), context?.getString(R.string.wallet_blockcard_error_label))
                                    }
                                    break
                                }
                            }
                        }
                    } catch (exception: IllegalArgumentException) {
                        Log.d(TAG, "BlockCard - Unexpected type of ExecutionObject : " + exception.message)
                    }

                }
            }

            override fun error(networkError: NetworkError, result: StatusMessage) {
                // Network errors show their own title and message in the same call-bank dialog.
                callback!!.onShowCallBankDialog(networkError.title, networkError.message)
            }

            override fun done() {
                // stopped() must run before getCards(), because getCards returns at once while the
                // request state set by running() is still on.
                stopped()
                hideProgressIndicator()
                if (success) {
                    getCards()
                }
            }
        }
        WalletService.blockCard(listener, card!!)
    }

    /**
     * Works like blockCard, but a failed unblock is reported with the same dialog-or-toast choice
     * as success, not the call-bank dialog. This listener does not override error().
     */
    private fun unblockCard(card: Card?) {
        if (isRunning) {
            return
        }
        running()
        showProgressIndicator()
        val listener = object : AbstractTransactionResponseListener(this@CardDetailsFragment,
                OtpListenerNotificationDomainState.WALLET) {

            private var success: Boolean = false

            override fun handleStatusMessage(result: StatusMessage) {
            }
            override fun success(result: StatusMessage?) {
                if (result != null && result.executionOutputObject != null) {
                    val output = result.executionOutputObject
                    try {
                        val outputObject = ObjectMapperUtils.getObjectMapper().convertValue(output.outputObject, OutputObjectOTP::class.java)
                        if (outputObject != null) {
                            for ((first, second) in outputObject.dataList!!) {
                                if (second.equals(card!!.id, ignoreCase = true)) {
                                    // The accessibility manager is fetched before the status
                                    // check, because both the success and the failure messages
                                    // depend on touch exploration.
                                    val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                                    if (first == DataStatusType.SUCCESS) {
                                        success = true
                                        if (manager.isTouchExplorationEnabled) {
                                            displayAccessibilityDialog(R.string.wallet_unblockcard_success_label)
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_unblockcard_success_label)
                                        }
                                    } else {
                                        if (manager.isTouchExplorationEnabled) {
                                            displayAccessibilityDialog(R.string.wallet_unblockcard_error_label)
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_unblockcard_error_label)
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    } catch (exception: IllegalArgumentException) {
                        Log.d(TAG, "UnblockCard - Unexpected type of ExecutionObject : " + exception.message)
                    }

                }
            }

            override fun done() {
                stopped()
                hideProgressIndicator()
                if (success) {
                    getCards()
                }
            }
        }
        WalletService.unBlockCard(listener, card!!)
    }

    /**
     * Works like unblockCard, but the card is non-null and the delete request is sent. On success
     * the refresh can no longer find a deleted virtual card in the physical card's list unless the
     * server still returns it.
     */
    private fun deleteCard(card: Card) {
        if (isRunning) {
            return
        }
        running()
        showProgressIndicator()
        val listener = object : AbstractTransactionResponseListener(this@CardDetailsFragment,
                OtpListenerNotificationDomainState.WALLET) {

            private var success: Boolean = false

            override fun handleStatusMessage(result: StatusMessage) {
            }
            override fun success(result: StatusMessage?) {
                if (result != null && result.executionOutputObject != null) {
                    val output = result.executionOutputObject
                    try {
                        val outputObject = ObjectMapperUtils.getObjectMapper().convertValue(output.outputObject, OutputObjectOTP::class.java)
                        if (outputObject != null) {
                            for ((first, second) in outputObject.dataList!!) {
                                if (second.equals(card.id, ignoreCase = true)) {
                                    val manager = context?.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
                                    if (first == DataStatusType.SUCCESS) {
                                        success = true
                                        if (manager.isTouchExplorationEnabled) {
                                            displayAccessibilityDialog(R.string.wallet_deletecard_success_label)
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_deletecard_success_label)
                                        }
                                    } else {
                                        if (manager.isTouchExplorationEnabled) {
                                            displayAccessibilityDialog(R.string.wallet_deletecard_error_label)
                                        } else {
                                            DefaultToast.showLongToast(R.string.wallet_deletecard_error_label)
                                        }
                                    }
                                    break
                                }
                            }
                        }
                    } catch (exception: IllegalArgumentException) {
                        Log.d(TAG, "UnblockCard - Unexpected type of ExecutionObject : " + exception.message)
                    }

                }
            }

            override fun done() {
                stopped()
                hideProgressIndicator()
                if (success) {
                    getCards()
                }
            }
        }
        WalletService.deleteCard(listener, card)
    }


    /**
     * Ties one virtual card to its row's toolbar menu. Block, delete and unblock start the request
     * for that card at once, with none of the confirmation dialogs used for the physical card.
     * Unknown items return false.
     */
    private inner class CardOnMenuItemClickListener(private val virtualCard: Card
                                                    ) : Toolbar.OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem): Boolean {
            if (item.itemId == R.id.action_block) {
                blockCard(virtualCard)
                return true
            } else if (item.itemId == R.id.action_delete) {
                deleteCard(virtualCard)
                return true
            } else if (item.itemId == R.id.action_unblock){
                unblockCard(virtualCard)
                return true
            }
            return false
        }

    }

    /**
     * Fetches all wallet cards, finds the one whose id matches physicalCard ignoring case, swaps
     * it in and rebuilds title, details, menu items and virtual list. If no card matches, the
     * screen is left unchanged.
     */
    private fun getCards() {
        if (isRunning) {
            return
        }
        running()
        showProgressIndicator()

        val listener = object : AbstractResponseListener<Array<Card>>(this@CardDetailsFragment) {
            override fun success(result: Array<Card>) {
                for (card in result) {
                    if (card.id.equals(physicalCard!!.id, ignoreCase = true)) {
                        physicalCard = card
                        setupCardView()
                        break
                    }
                }
            }

            override fun done() {
                // The indicator is hidden and the running state cleared whether or not the fetch
                // succeeded.
                hideProgressIndicator()
                stopped()
            }
        }
        WalletService.getWalletCards(listener, false)
    }

    /**
     * msg is a string resource id. The dialog cannot be cancelled by back or outside touch, so the
     * user must press OK. The empty handler leaves closing to the button's default dismissal.
     */
    fun displayAccessibilityDialog(msg: Int){
        val builder = AlertDialog.Builder(context)
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(requireContext().resources.getString(dk.daldelia.android.R.string.app_ok_action)) { dialog, id -> }
        val alert = builder.create()
        alert.show()
    }

    /**
     * Builds one row per virtual card. Colour and logo come from the physical card's cardType, so
     * physicalCard and its cardType must be non-null while rows bind.
     */
    inner class VirtualCardAdapter(private val virtualCards: Array<Card>?) : RecyclerView.Adapter<VirtualCardAdapter.VirtualCardViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VirtualCardAdapter.VirtualCardViewHolder {
            // create a new view
            val cardView = LayoutInflater.from(parent.context).inflate(
                    R.layout.virtual_card_cardview, parent, false)

            return VirtualCardViewHolder(cardView)
        }

        override fun onBindViewHolder(holder: VirtualCardAdapter.VirtualCardViewHolder, position: Int) {
            // virtualCards is non-null here in practice, since getItemCount returns 0 for a null
            // array and no row is bound then.
            val virtualCard: Card = virtualCards!![position]
            holder.headerSection.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, physicalCard!!.cardType!!.colorId))
            holder.cardLogo.setImageDrawable(ContextCompat.getDrawable(holder.itemView.context, physicalCard!!.cardType!!.virtualCardResId))
            holder.cardName.setText(virtualCard.cardName)
            holder.subtitle.setText(virtualCard.subtitle)
            if(virtualCard.expiresDate != null) {
                holder.cardExpire.setText(virtualCard.expiresDate!!.displayValue)
            } else {
                // The text is cleared explicitly so that a recycled row does not keep the expiry
                // date of the card it showed before.
                holder.cardExpire.setText("")
            }
            holder.cardActive.setText(virtualCard.cardStatusLocalized)
            // Rows are recycled, and inflateMenu adds to the existing menu, so clearing first
            // stops the items from piling up on each bind.
            holder.toolbar.menu.clear()
            holder.toolbar.inflateMenu(R.menu.card_details_virtual_card_menu)
            // Every virtual card must carry actions; each flag decides whether its toolbar item is
            // shown.
            val actions = virtualCard.actions!!
            holder.toolbar.menu.findItem(R.id.action_block).isVisible = actions.isBlock
            holder.toolbar.menu.findItem(R.id.action_unblock).isVisible = actions.isUnblock
            holder.toolbar.menu.findItem(R.id.action_delete).isVisible = actions.isDelete
            // A new listener is set on every bind so that a recycled row acts on the card it now
            // shows.
            holder.toolbar.setOnMenuItemClickListener(CardOnMenuItemClickListener(virtualCard))
        }

        override fun getItemCount(): Int {
            return virtualCards?.size ?: 0
        }

        /**
         * Looks up the row's child views once when the holder is created, so binding only sets
         * values.
         */
        inner class VirtualCardViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            var cardName: TextView
            var subtitle: TextView
            var cardExpire: TextView
            var cardActive: TextView
            var toolbar: Toolbar
            var cardLogo: ImageView
            var headerSection: LinearLayout

            init {
                cardName = view.findViewById(R.id.cardTitle)
                subtitle = view.findViewById(R.id.cardSubTitle)
                cardExpire = view.findViewById(R.id.cardExpire)
                cardActive = view.findViewById(R.id.cardActive)
                toolbar = view.findViewById(R.id.virtualCardToolbar)
                cardLogo = view.findViewById(R.id.virtualCardLogoImage)
                headerSection = view.findViewById(R.id.cardLayout)
            }
        }
    }

    /**
     * The keys carry the class name as prefix so that they do not clash with other entries in the
     * same bundle.
     */
    companion object {
        private val ARGUMENT_SELECTED_CARD = CardDetailsFragment::class.java.getName() + ".ARGUMENT_SELECTED_CARD"
        private val DATA_CARD = CardDetailsFragment::class.java.getName() + ".DATA_CARD"
        /**
         * Stores the card as a Serializable argument. A null card here, with no saved state, makes
         * setupCardView fail in onActivityCreated.
         */
        @JvmStatic
        fun newInstance(card: Card?): CardDetailsFragment {
            val fragment = CardDetailsFragment()
            val args = Bundle()
            args.putSerializable(ARGUMENT_SELECTED_CARD, card)
            fragment.arguments = args
            return fragment
        }

        /**
         * Log tag for the conversion failures logged by the request listeners.
         */
        val TAG: String = CardDetailsFragment::class.java.simpleName
    }
    /**
     * Implemented by the host activity. It shows the call-bank dialog for block errors, confirms
     * blocking a physical card that has virtual cards, confirms unblocking, and asks whether the
     * card is compromised.
     */
    interface Callback {
        fun onShowCallBankDialog(title: String?, message: String?)
        fun onShowConfirmBlockPhysicalCardDialog()
        fun onShowConfirmUnblockVirtualCardDialog()
        fun onShowIsCardCompromisedDialog()
    }
}
