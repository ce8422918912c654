/*
 * Shows the user's cards that can still be pushed into the Google Pay wallet, and starts
 * provisioning for the one the user taps. On resume the wallet manager looks up the active wallet.
 * Its listener callbacks store the wallet and hardware ids and call fetchCards, which loads cards
 * from WalletService, filters them into googlePayEnrollableCards and redraws the list through
 * refreshList. Token status callbacks then remove or re-add cards as their tokens turn out to be
 * active or missing. The inherited isRunning flag keeps work one at a time: fetchCards and
 * initPushProvisioning return early while a task runs, and the swipe-to-refresh gesture stays
 * disabled for that time.
 */
package dk.daldelia.android.wallet.addtowallet

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.gms.tapandpay.TapAndPay

import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.integration.GenericListener
import dk.daldelia.android.integration.NetworkError
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.googlepay.Constants
import dk.daldelia.android.wallet.googlepay.GooglePayPushTokenizeListener
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManager
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManagerListener
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.GoogleTokenizationRequest
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse
import dk.daldelia.android.wallet.model.WalletEnrollable
import dk.daldelia.android.wallet.service.WalletService

import org.koin.androidx.viewmodel.ext.android.sharedViewModel

@Suppress("NestedBlockDepth", "TooManyFunctions")
class AddToWalletFragment : AbstractTaskFragment() {

    private var recyclerView: RecyclerView? = null
    private var emptyView: TextView? = null
    internal var swipeRefreshLayout: SwipeRefreshLayout? = null
    /**
     * Set only by onActiveWallet and stays null when no wallet exists. The enrollment check, the
     * tokenization request and the no-wallet toast in refreshList all read it.
     */
    private var googlePayActiveWalletId: String? = null
    /**
     * Passed together with the wallet id to the already-enrolled check and to the tokenization
     * request.
     */
    private var googlePayStableHardwareId: String? = null
    /**
     * Rebuilt from scratch on each fetchCards run and edited by the token status callbacks.
     * refreshList wraps this same list instance in each new adapter.
     */
    private val googlePayEnrollableCards = ArrayList<AddToWalletItem>()
    // Needed for GooglePayWalletManagerListener#OnTokenStatus()
    internal var cards: Array<Card>? = null
    /**
     * Created in onActivityCreated. onResume dereferences it with !!, so onActivityCreated must
     * have run first.
     */
    internal var googlePayWalletManager: GooglePayWalletManager? = null
    /**
     * Set in onAttach and null-checked before finishActivity is called.
     */
    private var listener: AddToWalletFragmentListener? = null
    private val addToWalletViewModel : AddToWalletViewModel by sharedViewModel()

    /**
     * Handed to each EnrollableCardAdapter, so tapping a row starts provisioning for that row's
     * item.
     */
    private val pushProvisioningListener = object : PushProvisioningListener {
        override fun startPushProvisioning(walletItem: AddToWalletItem) {
            initPushProvisioning(walletItem)
        }
    }

    private val googlePlayWalletManagerListener = object : GooglePayWalletManagerListener {
        // The wallet ids stay null here, so refreshList shows the no-wallet toast if any card gets
        // listed.
        override fun onNoActiveWallet() {
            fetchCards(false)
        }

        // Pull-to-refresh also uses the same uncached path.
        override fun onWalletDataChanged() {
            Log.d(TAG, "onWalletDataChanged() - updating data ")
            // Reload the cards without using the cache
            fetchCards(true)
        }

        override fun onActiveWallet(walletId: String?, stableHardwareId: String?) {
            googlePayActiveWalletId = walletId
            googlePayStableHardwareId = stableHardwareId
            // The ids are stored before fetchCards because the enrollment filter and later
            // tokenization requests read them.
            fetchCards(false)
        }

        /**
         * Removes a card from the enrollable list when its token is already active, and adds a card
         * again when its token was not found.
         */
        @Suppress("ComplexMethod")
        override fun onTokenStatus(tokenReferenceId: String?, tokenStatus: Int, isDefaultCardInWallet: Boolean) {
            synchronized(googlePayEnrollableCards) {
                Log.d(TAG, "onTokenStatus: $tokenReferenceId - $tokenStatus - $isDefaultCardInWallet")
                when (tokenStatus) {
                    // TOKEN_STATE_ACTIVE means the card is already in the wallet, so it is removed from the
                    // list; CARD_TOKEN_STATUS_NOT_FOUND means the token was not found, so the card
                    // may be added again. Any other status leaves the list unchanged.
                    TapAndPay.TOKEN_STATE_ACTIVE -> {
                        // Active token: the card has already been added to the wallet.
                        handleTokenStatusActive(tokenReferenceId, googlePayEnrollableCards)
                    }
                    Constants.CARD_TOKEN_STATUS_NOT_FOUND -> {
                        // Token was not found.
                        if (handleCardTokenStatusNotFound(tokenReferenceId, googlePayEnrollableCards)) return
                    }
                }
            }
        }

        // After the toast, the host activity is asked to close the screen.
        override fun onGoogleApiClientConnectionFailure() {
            DefaultToast.showShortToast(R.string.wallet_googlepay_connection_error)
            if (listener != null) {
                listener!!.finishActivity()
            }
        }

        // An unavailable API is handled exactly like a wallet error.
        override fun onApiUnavailable() {
            onWalletError()
        }

        override fun onWalletError() {
            DefaultToast.showShortToast(R.string.wallet_googlepay_generic_error)
            if (listener != null) {
                listener!!.finishActivity()
            }
        }
    }

    /**
     * Returns true when nothing is re-added, because the token maps to no card or the card is
     * already listed, and false otherwise. Example: if token T belongs to a virtual card of card C
     * and C is not listed, C's enrollable entries go through the same filters as a fetch, and the
     * list is redrawn.
     */
    private fun handleCardTokenStatusNotFound(
            tokenReferenceId: String?,
            googlePayEnrollableCards: ArrayList<AddToWalletItem>
    ): Boolean {
        // Resolves the token against the cards array saved by the last successful fetch.
        val cardId = addToWalletViewModel.getCardIdByTokenReferenceId(tokenReferenceId, cards)
                ?: return true

        // Compares by card id, so a single listed entry for the card is enough to stop the re-add.
        for ((_, card) in googlePayEnrollableCards) {
            if (cardId == card.id) {
                Log.d(TAG, "OnTokenStatus - card already added - skipping...")
                return true
            }
        }
        //The card is not in the enrollable list yet, so look up the card that owns this token
        //and add it again.
        cards.orEmpty().forEach { cCard ->
            cCard.virtualCards.orEmpty().forEach { vCard ->
                //The empty check avoids matching all the cards without token reference id.
                if (tokenReferenceId!!.isNotEmpty() && tokenReferenceId == vCard.tokenReferenceId) {
                    // Runs the same enrollment rules as a fetch, so the card can still be left out
                    // when one of its virtual cards is enrolled in the active wallet.
                    updateWalletEnrollmentCards(cCard.walletEnrollable?.filterNotNull().orEmpty(), cCard.virtualCards.orEmpty(), cCard)
                    refreshList()
                }
            }
        }
        return false
    }

    /**
     * Drops every listed entry whose card id matches, which covers a card with several enrollable
     * wallet entries. An unresolved token leaves both the list and the screen unchanged.
     */
    private fun handleTokenStatusActive(
            tokenReferenceId: String?,
            googlePayEnrollableCards: ArrayList<AddToWalletItem>
    ) {
        val cardId = addToWalletViewModel.getCardIdByTokenReferenceId(tokenReferenceId, cards)

        if (cardId != null) {
            googlePayEnrollableCards.removeAll { item -> cardId == item.card.id }
            refreshList()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.add_to_wallet_fragment, container, false)

    /**
     * Other request codes and non-OK results are passed only to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Result of the Google Pay push tokenize request
        if (requestCode == Constants.REQUEST_CODE_PUSH_TOKENIZE && resultCode == Activity.RESULT_OK) {
            handlePushTokenize(requestCode, data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement AddToWalletFragmentListener, otherwise this cast throws
        // ClassCastException.
        listener = activity as AddToWalletFragmentListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        recyclerView = findViewById(R.id.enrollableCardlist) as RecyclerView
        emptyView = findViewById(R.id.empty_view) as TextView
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout) as SwipeRefreshLayout
        // A pull bypasses the card cache, and a pull made while a task is running does nothing.
        swipeRefreshLayout?.setOnRefreshListener {
            if (!isRunning) {
                fetchCards(true)
            }
        }
        // Needs the attached activity, so it is built here rather than in the constructor.
        googlePayWalletManager = GooglePayWalletManager(googlePlayWalletManagerListener, requireActivity())
    }

    override fun onResume() {
        super.onResume()
        // A task still running on resume keeps refresh disabled and shows progress again;
        // otherwise getActiveWalletId() starts the wallet lookup, whose listener callbacks then
        // load the cards.
        if (isRunning) {
            swipeRefreshLayout!!.isEnabled = false
            runAndShowProgressIndicator()
        } else {
            googlePayWalletManager!!.getActiveWalletId()
        }
    }

    /**
     * These four overrides keep the swipe gesture disabled for as long as a task is running. A
     * pull therefore cannot start a second fetch alongside the first.
     */
    override fun running() {
        swipeRefreshLayout?.isEnabled = false
        super.running()
    }

    override fun stopped() {
        swipeRefreshLayout?.isEnabled = true
        super.stopped()
    }

    override fun runAndShowProgressIndicator() {
        swipeRefreshLayout?.isEnabled = false
        super.runAndShowProgressIndicator()
    }

    override fun stopAndHideProgressIndicator() {
        swipeRefreshLayout?.isEnabled = true
        super.stopAndHideProgressIndicator()
    }


    /**
     * The issuer token id is only logged. The success itself is sent through GenericListener to
     * GooglePayPushTokenizeListener listeners.
     */
    private fun handlePushTokenize(requestCode: Int, data: Intent?) {

        val issuerTokenId : String? = data?.getStringExtra("extra_issuer_token_id") // returns the token Identifier
        Log.d(TAG, "Result Code: $requestCode intent: $issuerTokenId")

        GenericListener.notify({ listener: GooglePayPushTokenizeListener -> listener.creditCardEnrolledToGooglePayWallet() }, GooglePayPushTokenizeListener::class.java)
    }


    /**
     * Builds a fresh adapter over the shared list each time instead of notifying the old one. An
     * empty list swaps in the empty view.
     */
    internal fun refreshList() {
        if (googlePayEnrollableCards.isNotEmpty()) {
            // Cards listed while no active wallet id is known trigger this toast every time the
            // list is redrawn.
            if (googlePayActiveWalletId == null) {
                DefaultToast.showShortToast(R.string.wallet_googlepay_nowallet_error)
            }
            recyclerView?.visibility = View.VISIBLE
            emptyView?.visibility = View.GONE
            recyclerView?.adapter = EnrollableCardAdapter(googlePayEnrollableCards, pushProvisioningListener)
        } else {
            recyclerView?.visibility = View.GONE
            emptyView?.visibility = View.VISIBLE
        }
    }

    /**
     * Fetch all the cards to be checked against Google Pay wallet
     */
    @SuppressLint("NotifyDataSetChanged")
    private fun fetchCards(clearCache: Boolean) {
        // A request made while a task runs is dropped rather than queued. For example, a wallet
        // data change during provisioning does not reload the cards.
        if( isRunning )
            return
        runAndShowProgressIndicator()
        // The list is cleared before the request is sent, so it stays empty until a successful
        // result is drawn.
        if (googlePayEnrollableCards.isNotEmpty()) {
            googlePayEnrollableCards.clear()
            recyclerView?.adapter?.notifyDataSetChanged()
        }
        //If we are performing a pull to refresh, we don't want to show the progress indicator.
        if(swipeRefreshLayout?.isRefreshing == false) {
            showProgressIndicator()
        }
        WalletService.getWalletCards(object : AbstractResponseListener<Array<Card>>(this) {
            override fun success(result: Array<Card>?) {
                // A null result keeps the previous cards array and leaves the cleared list
                // undrawn.
                if (result != null) {
                    cards = result
                    getWalletEnrollableCardsFromCardList(result)
                    refreshList()
                }
            }

            // Clears both the progress indicator and the pull spinner, then calls stopped, which
            // re-enables the swipe gesture.
            override fun done() {
                hideProgressIndicator()
                swipeRefreshLayout?.isRefreshing = false
                stopped()
            }
        }, clearCache)
    }

    /**
     * Collects the cards that can be added to the Google Pay wallet.
     * 1. The card wallet data must not be empty and must be enrollable for Google Pay.
     * 2. A card with virtual cards is added only if none of them is already enrolled in the active wallet.
     */
    internal fun getWalletEnrollableCardsFromCardList(cards: Array<Card>) {
        for (card in cards) {
            // Null entries are dropped, and a missing list becomes an empty one.
            val walletEnrollableList: List<WalletEnrollable> = card.walletEnrollable?.filterNotNull().orEmpty()
            val virtualCardList: List<Card> = card.virtualCards.orEmpty()

            updateWalletEnrollmentCards(walletEnrollableList, virtualCardList, card)
        }
    }

    private fun updateWalletEnrollmentCards(walletCards: List<WalletEnrollable>, virtualCards: List<Card>, card: Card) {
        // Each enrollable wallet entry of a card becomes its own list item, so one card can appear
        // more than once.
        if (AddToWalletUtils.isWalletNotEmpty(walletCards)) {
            Log.d(TAG, "Wallet not empty for ${card.cardName}")
            walletCards.filter { AddToWalletUtils.isWalletEnrollableForGooglePay(it) }
                    .forEach { walletEnrollable ->
                        Log.d(TAG, "Wallet is enrollable for Google Pay${card.cardName}")
                        shouldAddToEnrollableCards(card, virtualCards, walletEnrollable)
                    }
        }
    }

    /**
     * Example: a card with virtual cards A and B, where B is enrolled for the current wallet and
     * hardware ids, is skipped. If neither A nor B is enrolled, the card is added once for this
     * wallet entry.
     */
    private fun shouldAddToEnrollableCards(card: Card, virtualCards: List<Card>, walletEnrollable: WalletEnrollable) {
        if (AddToWalletUtils.cardHasNoVirtualCards(virtualCards)) {
            Log.d(TAG, "Card has no virtual cards - Adding card to enrollable list")
            googlePayEnrollableCards.add(AddToWalletItem(walletEnrollable, card))
        } else {
            Log.d(TAG, "Card has virtual cards - Checking if can be enrolled for Google Pay")
            var alreadyEnrolled = false
            // The filter is used only to set the flag; a single enrolled virtual card is enough to
            // exclude the card.
            virtualCards.filter {
                AddToWalletUtils.isCardAlreadyEnrolledForGooglePay(it, googlePayActiveWalletId, googlePayStableHardwareId)
            }.forEach { _ ->
                Log.d(TAG, "WalletId: $googlePayActiveWalletId - virtualCard already present")
                alreadyEnrolled = true
            }
            if (!alreadyEnrolled) {
                Log.d(TAG, "${card.cardName} Card not present in wallet, adding it...")
                googlePayEnrollableCards.add(AddToWalletItem(walletEnrollable, card))
            }
        }
    }

    private fun initPushProvisioning(item: AddToWalletItem) {
        if (isRunning) return
        runAndShowProgressIndicator()
        val locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The location manager, wallet id and hardware id all feed the view model's request
        // builder, and the ids may still be null here.
        val request: GoogleTokenizationRequest = addToWalletViewModel.buildTokenizationRequest(item, locationManager, googlePayActiveWalletId, googlePayStableHardwareId)

        WalletService.getEncryptedCardData(object : AbstractResponseListener<GoogleTokenizationResponse>(this) {
            override fun success(response: GoogleTokenizationResponse) {
                // Provisioning goes through the wallet manager only when the response passes its
                // validity check. Otherwise an error dialog is shown and nothing is provisioned.
                if (googlePayWalletManager != null && googlePayWalletManager!!.isGoogleTokenizationValid(response)) {
                    addToWalletViewModel.provisionCardToGoogleWallet(response, googlePayWalletManager)
                } else {
                    context?.commitErrorDialog("Google Pay error", "Please try again.", false, 1, 2)
                }
            }

            override fun error(networkError: NetworkError, result: GoogleTokenizationResponse) {
                super.error(networkError, result)
            }

            // Ends the progress state started at the top of this method, which re-enables
            // pull-to-refresh.
            override fun done() {
                stopAndHideProgressIndicator()
            }
        }, request)
    }

    companion object {

        /**
         * Log tag used for every message in this class.
         */
        internal val TAG: String = AddToWalletFragment::class.java.simpleName
        fun newInstance(): AddToWalletFragment {
            val fragment = AddToWalletFragment()
            // The arguments bundle is empty, and the fragment reads no arguments.
            fragment.arguments = Bundle()
            return fragment
        }
    }

    /**
     * Implemented by the host activity. The fragment calls finishActivity after a Google API
     * connection failure, an unavailable API or a wallet error.
     */
    interface AddToWalletFragmentListener {
        fun finishActivity()
    }
}
