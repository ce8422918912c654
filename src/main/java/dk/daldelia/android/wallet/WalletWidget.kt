/*
 * Shows the user's payment cards as a dashboard widget that switches between a short list and a
 * full-screen list. Cards come from WalletService through loadCards, setWalletCards splits them
 * into a compact list and a full list, and onCreditCardsLoaded binds whichever list matches the
 * current layout state to the RecyclerView. The three arrays are saved to and restored from the
 * instance-state Bundle, so a recreated widget skips the service call when the compact list
 * survives. A WalletService invalidation forces a reload. After each render, the add-to-wallet
 * footer action shows only when Google Pay is enabled, installed, and some card can still be
 * enrolled.
 */
package dk.daldelia.android.wallet

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.AppConfigurationModel
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetServiceConfigurationModel
import dk.daldelia.android.ui.RecyclerListItemDecoration
import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity
import dk.daldelia.android.wallet.addtowallet.AddToWalletUtils
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.WalletEnrollable
import dk.daldelia.android.wallet.service.WalletService
import dk.daldelia.android.widget.AbstractWidget

/**
 * Also acts as the WalletService invalidation listener and as the WalletAdapter callback that
 * opens card details.
 */
open class WalletWidget(identifier: String, expanded: Boolean, arguments: Map<String, Any>) : AbstractWidget(identifier, expanded, arguments), WalletService.OnCardsInvalidatedListener, WalletAdapter.Callback {

    /**
     * The unmodified card array last passed to setWalletCards; enrollableCardsPresent scans it.
     */
    private var cards: Array<Card>? = null
    /**
     * At most MAX_CARDS_IN_WIDGET_MODE unblocked cards, kept in service order, for the compact
     * layout.
     */
    private var widgetCards: Array<Card>? = null
    /**
     * Every card, each one directly followed by its virtual cards, for the full-screen layout.
     */
    private var widgetFullScreens: Array<Card>? = null

    lateinit var recyclerView: RecyclerView
    override fun onCreateView(parent: ViewGroup, savedInstanceState: Bundle?): View {
        return LayoutInflater.from(context).inflate(R.layout.wallet_widget, parent, false)
    }

    override fun onWidgetCreated(savedInstanceState: Bundle?) {
        super.onWidgetCreated(savedInstanceState)

        // The full-screen action stays disabled until onCreditCardsLoaded or showEmptyView decides
        // from the loaded lists whether it applies.
        widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = false

        recyclerView = findViewById<View>(R.id.blockcard_wallet_listview) as RecyclerView
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        recyclerView.addItemDecoration(RecyclerListItemDecoration(context, RecyclerView.VERTICAL))

        // Restoring all three arrays lets a recreated widget render at once, without asking the
        // service again.
        if (savedInstanceState != null) {
            widgetCards = savedInstanceState.getSerializable(DATA_WIDGET_CARD_LIST) as Array<Card>?
            widgetFullScreens = savedInstanceState.getSerializable(DATA_WIDGET_FULLSCREEN_LIST) as Array<Card>?
            cards = savedInstanceState.getSerializable(DATA_CARD_LIST) as Array<Card>?
        }

        // Only the compact list decides whether to load. If it was saved as null, the cards are
        // fetched unforced.
        if (widgetCards == null) {
            loadCards(false)
        } else {
            onCreditCardsLoaded()
        }
        // Registered after the first load starts and removed again in onDestroy, so invalidations
        // reach only a live widget.
        WalletService.registerOnCardsInvalidatedListener(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        WalletService.unregisterOnCardsInvalidated(this)
    }

    fun onCreditCardsLoaded() {
        // Layout state 2 is the widget layout, 1 the full screen layout
        if (layoutState == LAYOUT_STATE_WIDGET) {
            // An empty compact list shows the empty view only in widget layout. The full-screen
            // layout still binds its list, even when it is null or empty.
            if (widgetCards == null || widgetCards!!.isEmpty()) {
                showEmptyView()
                return
            }
        }
        widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = true
        widgetToolbar.menu.findItem(R.id.action_full_screen).isVisible = true
        showRecyclerView()
        // Each render builds a new adapter from the list for the current state. Any other
        // layoutState value leaves the adapter and height unchanged.
        when (layoutState) {
            LAYOUT_STATE_FULL_SCREEN -> {
                // Full screen lets the list fill its parent, while the widget layout shrinks it to
                // its few rows.
                recyclerView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
                recyclerView.adapter = WalletAdapter(widgetFullScreens, context, this)
            }
            LAYOUT_STATE_WIDGET -> {
                widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = true
                recyclerView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
                recyclerView.adapter = WalletAdapter(widgetCards, context, this)
            }
        }
        // Runs after every render, because `cards` may have just changed.
        refreshAddToWalletActionVisiblity()
    }

    override fun onFullScreenLayout() {
        onCreditCardsLoaded()
    }

    override fun onWidgetLayout() {
        onCreditCardsLoaded()
    }

    private fun showEmptyView() {
        hideRecyclerView()
        // Even with no compact cards, the toggle stays usable when there are blocked or virtual
        // cards to show in full screen.
        if (widgetFullScreens != null && widgetFullScreens!!.size > 0) {
            widgetToolbar.menu.findItem(R.id.action_full_screen).isVisible = true
            widgetToolbar.menu.findItem(R.id.action_full_screen).isEnabled = true
        } else {
            widgetToolbar.menu.findItem(R.id.action_full_screen).isVisible = false
        }
    }

    private fun showRecyclerView() {
        findViewById<View>(android.R.id.empty).visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
    }

    private fun hideRecyclerView() {
        findViewById<View>(android.R.id.empty).visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
    }

    override fun onSaveWidgetInstanceState(outState: Bundle) {
        super.onSaveWidgetInstanceState(outState)
        outState.putSerializable(DATA_CARD_LIST, cards)
        outState.putSerializable(DATA_WIDGET_CARD_LIST, widgetCards)
        outState.putSerializable(DATA_WIDGET_FULLSCREEN_LIST, widgetFullScreens)
    }

    override fun getWidgetFooterMenuResourceId(): Int {
        return R.menu.blockcard_wallet_widget_menu
    }

    override fun getWidgetFooterOnMenuItemClickListener(): Toolbar.OnMenuItemClickListener? {
        // Toggles the layout and flips the item title to name the other mode. Every branch returns
        // false.
        return Toolbar.OnMenuItemClickListener { item ->
            if (item.itemId == R.id.action_full_screen) {
                if (layoutState == LAYOUT_STATE_WIDGET) {
                    fullScreen()
                    item.setTitle(R.string.app_showWidget_action)
                } else {
                    widgetScreen()
                    item.setTitle(R.string.app_showAll_action)
                }
                return@OnMenuItemClickListener false
            } else if (item.itemId == R.id.action_add_to_wallet) {
                startActivity(AddToWalletActivity.getLauncherIntent(context))
            }
            false
        }
    }

    override fun getTitle(): CharSequence {
        return resources.getString(titleResourceId)
    }

    private val titleResourceId: Int
        get() = R.string.cardOverview_title

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isCardsOverview
    }

    override fun isWidgetAvailable(widgetServiceConfigurationModel: WidgetServiceConfigurationModel): Boolean {
        return widgetServiceConfigurationModel.isBlockCard
    }

    private fun loadCards(force: Boolean) {
        // Skips the call while a load is already in flight, so overlapping requests are never
        // started.
        if (isRunning()) {
            return
        }
        running()
        // A retry repeats the load with the same force flag.
        val retryListener = View.OnClickListener { loadCards(force) }
        val listener = object : WidgetResponseListener<Array<Card>>(this, retryListener) {
            // Success stores the split lists before rendering, because onCreditCardsLoaded reads
            // only the fields.
            override fun success(data: Array<Card>?) {
                setWalletCards(data)
                onCreditCardsLoaded()
            }

            override fun done() {
                super.done()
                // Runs the widget's own done() as well as the listener's when the request
                // finishes.
                this@WalletWidget.done()
            }
        }

        WalletService.getWalletCards(listener, force)
    }

    fun setWalletCards(original: Array<Card>?) {
        // A null result leaves all three arrays as they were, so the next render reuses the
        // previous lists.
        if (original == null) {
            return
        }
        var walletCardNum = 0
        val walletCards: MutableList<Card> = ArrayList()
        val faCards: MutableList<Card> = ArrayList()
        for (card in original) {
            // Example: for cards [A blocked with virtual v1, B, C, D, E], the compact list becomes
            // [B, C, D] and the full list [A, v1, B, C, D, E].
            if (!card.isBlocked && walletCardNum < MAX_CARDS_IN_WIDGET_MODE) {
                walletCards.add(card)
                walletCardNum++
            }
            faCards.add(card)
            if (card.virtualCards!!.size > 0) {
                faCards.addAll(card.virtualCards!!)
            }
        }
        cards = original
        widgetCards = walletCards.toTypedArray()
        widgetFullScreens = faCards.toTypedArray()
    }

    private fun refreshAddToWalletActionVisiblity() {
        // Does nothing until cards have been loaded once, so the action keeps its current
        // visibility before then.
        if (widgetToolbar != null && widgetToolbar.menu != null && cards != null) {
            var enrollableCard = false
            val sessionHandler = AbstractService.getSessionHandler()
            val appConfiguration: AppConfigurationModel? = sessionHandler.appConfiguration
            // Without the app-configuration flag and an installed Google Pay app, the enrollable
            // scan is skipped and the action is hidden.
            if (appConfiguration != null && appConfiguration.isEnableGooglePay && isGooglePayInstalled) {
                enrollableCard = enrollableCardsPresent()
            }
            Log.d(TAG, "One or more cards to enroll: $enrollableCard")
            widgetToolbar.menu.findItem(R.id.action_add_to_wallet).isVisible = enrollableCard
        }
    }

    /**
     * Find out if we have cards that can be added to the user's Wallet.
     *
     * A card with a wallet enrollable entry for Google Pay counts, unless one of its virtual cards is already
     * enrolled for the stored wallet id and device hardware id.
     */
    private fun enrollableCardsPresent(): Boolean {
        for (card in cards!!) {
            val enrollables: List<WalletEnrollable?>? = card.walletEnrollable
            val enrollableCards: List<Card?>? = card.virtualCards
            if (enrollables == null || enrollables.isEmpty()) {
                continue
            }
            enrollables@ for (walletEnrollable in enrollables) {
                if (AddToWalletUtils.isWalletEnrollableForGooglePay(walletEnrollable)) {
                    // A qualifying card with no virtual cards is treated as not yet enrolled.
                    if (enrollableCards == null || enrollableCards.size == 0) {
                        Log.d(TAG, "No virtual cards - setting enrollableCards to true")
                        return true
                    }

                    // Check to see if we have already added the card to Google Pay
                    val walletId = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.walletId, "")
                    val deviceId = PreferenceUtils.getString(PreferenceUtils.PreferenceKeys.stableDeviceHardwareId, "")

                    // If either stored id is empty, enrollment cannot be checked, so the card
                    // counts as enrollable.
                    if (walletId.isNotEmpty() && deviceId.isNotEmpty()) {
                        var cardPresent = false
                        // Scans every virtual card without stopping early. Any single match marks
                        // the card as already present.
                        for (vCard in enrollableCards) {
                            if (AddToWalletUtils.isCardAlreadyEnrolledForGooglePay(vCard!!, walletId, deviceId)) {
                                Log.d(TAG, "WalletId: $walletId - virtualCard already present")
                                cardPresent = true
                            }
                        }

                        if (cardPresent) {
                            // Moves on to the card's next enrollable entry. Because the ids and
                            // virtual cards are the same, any later qualifying entry gives the
                            // same result, so the scan then moves on to the next card.
                            continue@enrollables
                        } else {
                            Log.d(TAG, "Card not present in wallet...")
                        }
                    }
                    return true
                }
            }
        }
        Log.d(TAG, "Didn't find any cards to enroll")
        return false
    }

    private val isGooglePayInstalled: Boolean
        get() {
            val packageManager = context.packageManager
            return try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // so reaching the next line means it is present.
                packageManager.getPackageInfo(GOOGLE_PAY_PACKAGE_ID, PackageManager.GET_ACTIVITIES)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }

    override fun cardsInvalidated() {
        // Posted through the handler so the reload runs on that handler's thread. Force true asks
        // the service for fresh cards.
        mHandler.post(Runnable { loadCards(true) })
    }

    override fun onRefresh() {
        // Clears the service's cards. It does not reload them here.
        WalletService.resetCards()
    }

    override fun onResume() {
        super.onResume()
        // Google Pay can be installed, or cards enrolled, while the widget is paused, so the
        // add-to-wallet action is rechecked on resume.
        refreshAddToWalletActionVisiblity()
    }

    override fun getWidgetActions(context: Context): ArrayList<WidgetAction> {
        val actions = ArrayList<WidgetAction>()
        // One action that opens WalletActivity under the widget's title and reports no overview
        // count.
        actions.add(object : WidgetAction {
            override fun getAction(): Intent {
                return WalletActivity.getLauncherIntent(context)
            }

            override fun getlabel(): CharSequence {
                return context.resources.getString(titleResourceId)
            }

            override fun getOverviewCount(overview: Overview): Int {
                return -1
            }
        })
        return actions
    }

    override fun displayCardDetails(card: Card) {
        startActivity(CardDetailsActivity.getLauncherIntent(context, card))
    }

    override fun hasFooterToolbar(): Boolean {
        return true
    }

    override fun isSecure(): Boolean {
        return true
    }

    companion object {
        /**
         * Bundle keys are qualified with the full class name, which keeps them apart from other
         * keys saved in the same Bundle.
         */
        private val TAG = WalletWidget::class.java.simpleName + ".TAG"
        private val DATA_WIDGET_FULLSCREEN_LIST = WalletWidget::class.java.name + ".DATA_WIDGET_FULLSCREEN_LIST"
        private val DATA_WIDGET_CARD_LIST = WalletWidget::class.java.name + ".DATA_WIDGET_CARD_LIST"
        private val DATA_CARD_LIST = WalletWidget::class.java.name + ".DATA_CARD_LIST"
        /**
         * Limits the compact list in setWalletCards. Blocked cards never count toward it.
         */
        private const val MAX_CARDS_IN_WIDGET_MODE = 3
        private const val GOOGLE_PAY_PACKAGE_ID = "com.google.android.apps.walletnfcrel"

        // The view types for physical and virtual cards.
        const val VIEW_TYPE_PHYSICAL_CARD = 0
        const val VIEW_TYPE_VIRTUAL_CARD = 1
    }
}
