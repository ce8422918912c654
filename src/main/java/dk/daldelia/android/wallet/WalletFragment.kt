/*
 * Shows the wallet's cards in a vertical list, or an empty view when there are none, and shows the
 * add-to-wallet menu item only when some loaded card can be enrolled for Google Pay. Cards come
 * from the saved state when present; otherwise loadCards asks WalletService for them. A successful
 * load goes through setWalletCards, which flattens each card and its virtual cards into cardList,
 * and then through onCreditCardsLoaded, which builds the adapter. The fragment registers for
 * invalidation in onActivityCreated and unregisters in onDestroyView, and each invalidation
 * reloads with the cache cleared.
 */
package dk.daldelia.android.wallet

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.ui.RecyclerListItemDecoration
import dk.daldelia.android.wallet.addtowallet.AddToWalletActivity
import dk.daldelia.android.wallet.addtowallet.AddToWalletUtils
import dk.daldelia.android.wallet.carddetails.CardDetailsActivity
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.service.WalletService
import java.util.ArrayList

class WalletFragment : AbstractTaskFragment(), WalletService.OnCardsInvalidatedListener,
        WalletAdapter.Callback {

    lateinit var recyclerView: RecyclerView

    private var walletMenu: Menu? = null
    /**
     * Created with the looper of the thread that constructs the fragment, so posted reloads run
     * there as later messages.
     */
    private val handler = Handler()

    /**
     * Flattened cards, each followed by its virtual cards; null until loaded or restored, and
     * saved in onSaveInstanceState.
     */
    private var cardList: Array<Card>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return LayoutInflater.from(context).inflate(R.layout.wallet_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        setHasOptionsMenu(true)

        recyclerView = findViewById(R.id.blockcard_wallet_listview) as RecyclerView
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)


        recyclerView.addItemDecoration(RecyclerListItemDecoration(context, LinearLayoutManager.VERTICAL))

        // The two dimensions are summed, divided by density and truncated; for example, 16 plus 8
        // at density 2.0 gives 12.
        val padding = ((resources.getDimension(dk.daldelia.android.account.R.dimen.padding)
                + resources.getDimension(dk.daldelia.android.account.R.dimen.listview_item_padding))
                / resources.displayMetrics.density
                ).toInt()

        recyclerView.setPadding(padding, padding, padding, padding)


        if (null != savedInstanceState) {
            cardList = savedInstanceState.getSerializable(DATA_CARD_LIST) as Array<Card>?

        }
        // The service is asked only when nothing was restored; a restored list is shown again
        // directly.
        if (null == cardList) {
            loadCards(false)
        } else {
            onCreditCardsLoaded()
        }
        WalletService.registerOnCardsInvalidatedListener(this)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        walletMenu = menu
        inflater.inflate(R.menu.wallet_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_add_to_wallet) {
            startActivity(AddToWalletActivity.getLauncherIntent(requireContext()))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Enable our menu items, if the card items are available.
     */
    private fun setupMenu() {
        // Does nothing while walletMenu is still null, before onCreateOptionsMenu has run.
        walletMenu?.findItem(R.id.action_add_to_wallet)?.isVisible = isEnrollableAvailable()
    }


    fun onCreditCardsLoaded() {
        val cardList = cardList
        // Both a null list and an empty list show the empty view, and the menu is left as it was.
        if (null != cardList && cardList.isNotEmpty()) {
            setupMenu()
            showRecyclerView()
            recyclerView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            recyclerView.adapter = WalletAdapter(cardList, requireContext(), this)
        } else {
            hideRecyclerView()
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


    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_CARD_LIST, cardList)
    }


    override fun onDestroyView() {
        super.onDestroyView()
        WalletService.unregisterOnCardsInvalidated(this)
    }

    private fun loadCards(clearCache: Boolean) {
        // Returns at once while isRunning reports a task in progress, so a reload asked for during
        // a load is dropped.
        if (isRunning()) {
            return
        }
        runAndShowProgressIndicator()
        WalletService.getWalletCards(object : AbstractResponseListener<Array<Card>>(this) {
            override fun success(result: Array<Card>?) {
                setWalletCards(result)
                onCreditCardsLoaded()
            }

            // Clears the progress indicator and calls stopped once the request finishes.
            override fun done() {
                super.done()
                hideProgressIndicator()
                stopped()
            }
        }, clearCache)
    }


    fun setWalletCards(original: Array<Card>?) {
        // A null result leaves the previous cardList in place, so onCreditCardsLoaded shows that
        // list again.
        if (original == null) return

        val list: MutableList<Card> = ArrayList()

        // The order is kept: cards A, with virtual cards A1 and A2, and B give A, A1, A2, B.
        for (card in original) {
            list.add(card)
            val virtualCards: List<Card>? = card.virtualCards
            if (virtualCards != null && virtualCards.isNotEmpty()) {
                list.addAll(virtualCards)
            }
        }
        this.cardList = list.toTypedArray<Card>()
    }

    override fun cardsInvalidated() {
        // The reload is posted instead of run inside the listener call, so it runs later on the
        // handler's thread.
        handler.post(Runnable { loadCards(true) })
    }

    override fun displayCardDetails(card: Card) {
        startActivity(CardDetailsActivity.getLauncherIntent(context, card))
    }

    /**
     * Check if at least one item from the currently loaded card list is able to be enrolled to
     * Google Pay. Cards without enrollables are skipped.
     */
    private fun isEnrollableAvailable(): Boolean {
        val cardList = cardList
        if (null != cardList && cardList.isNotEmpty()) {
            for (card in cardList) {
                // A card whose enrollables are null is skipped, so later cards are still checked.
                val walletEnrollable = card.walletEnrollable ?: continue
                for (enrollable in walletEnrollable) {
                    if (AddToWalletUtils.isWalletEnrollableForGooglePay(enrollable)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    companion object {

        /**
         * The state key is built from the WalletWidget class name, not from this fragment's name.
         */
        private val DATA_CARD_LIST = WalletWidget::class.java.name + ".DATA_CARD_LIST"

        fun newInstance(): WalletFragment {
            return WalletFragment()
        }
    }
}
