/*
 * Lets the user mark accounts as favorites and reorder them by dragging, then saves both kinds of
 * change through AccountService. The accounts come from the fragment arguments set by newInstance.
 * The favorite state comes from an asynchronous service call, and favoriteAccountsItemList merges
 * the two into the view models that the adapter shows. A tap on a row toggles its selection and a
 * drag swaps rows in mFavoriteAccountsList; after each change isFavoritesChanged or isOrderChanged
 * recomputes a flag, and toggleSaveButton enables Save when either flag is set. The host context
 * must implement Callback, because onAttach casts it without checking.
 */
package dk.daldelia.android.account

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.MotionEventCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.getkeepsafe.taptargetview.TapTarget
import com.getkeepsafe.taptargetview.TapTargetSequence
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.HeaderTwoLine
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.FavoriteAccountsItemViewModel
import dk.daldelia.android.account.model.IMobileFavorites
import dk.daldelia.android.account.model.MobileFavoriteAccountsResponse
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.keyboard.NumberKeyView
import java.io.Serializable
import java.util.ArrayList
import java.util.Collections

/**
 * Uses the isRunning, running and stopped task state from AbstractTaskFragment so that
 * loadFavouriteAccounts never has two requests pending at once.
 */
class FavoriteAccountsFragment : AbstractTaskFragment() {

    ///////////////////////////////////////////////////////////////////////////////
    // Listener
    ///////////////////////////////////////////////////////////////////////////////
    interface Callback {
        /**
         * Invoked when the user wishes to cancel the dialog
         */
        fun onCancel()

        /**
         * Invoked when the user changes favorite accounts or order
         */
        fun onChanged()
    }

    /**
     * Set in onActivityCreated; refreshView, saveAccountListOrder and the row click handler
     * dereference it with !!, so they must run after that.
     */
    private var mRecyclerView: RecyclerView? = null
    /**
     * True when at least one row's selection differs from the stored favorite state; recomputed
     * after each tap and in every refreshView.
     */
    private var mSaveFavoriteAccounts = false
    /**
     * True when the shown order differs from mAccounts; recomputed only when a drag gesture ends,
     * in clearView.
     */
    private var mSaveAccountListOrder = false
    /**
     * Built from itemTouchHelperCallback and attached in onActivityCreated; the drag icon of each
     * account row starts drags through it.
     */
    private var mItemTouchHelper: ItemTouchHelper? = null

    // Fields holds button clicked and accounts loaded
    var mListener: Callback? = null
    /**
     * The argument accounts in their original order, which isOrderChanged compares against index
     * by index.
     */
    private var mAccounts: Array<Account>? = null
    private var mIntroShown = false
    /**
     * The rows in display order. The adapter holds this same list instance, so swaps made here
     * during a drag reorder the adapter's data as well; onSaveInstanceState stores it.
     */
    private var mFavoriteAccountsList: ArrayList<FavoriteAccountsItemViewModel>? = null
    /**
     * Stored favorite state from the service; null until a load succeeds, and every change check
     * and save dereferences it with !!.
     */
    var mFavorites: IMobileFavorites? = null

    /**
     * Allows dragging in all four directions, started either by a long press or by the drag icon;
     * swipes do nothing.
     */
    var itemTouchHelperCallback: ItemTouchHelper.Callback =
        object : ItemTouchHelper.Callback() {
            override fun onMove(
                recyclerView: RecyclerView,
                source: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Swaps the two rows in the shared backing list before notifying, so the data
                // matches the moved views. When each call is between neighboring rows, successive
                // swaps carry the dragged row along: moving row 0 down past rows 1 and 2 turns
                // order 0,1,2 into 1,2,0.
                Collections.swap(
                    mFavoriteAccountsList, source.adapterPosition,
                    target.adapterPosition
                )
                // The holders still report their old adapter positions here because the adapter
                // has not yet been told about the move.
                recyclerView.adapter!!.notifyItemMoved(
                    source.adapterPosition, target
                        .adapterPosition
                )
                // Returning true tells ItemTouchHelper that the move was applied.
                return true
            }

            override fun onMoved(
                recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                fromPos: Int, target: RecyclerView.ViewHolder, toPos: Int, x: Int, y: Int
            ) {
                super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y)
            }

            override fun getMovementFlags(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ): Int {
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or
                    ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT
                // makeFlag registers these directions for the drag state only, so no swipe
                // directions are enabled.
                return makeFlag(
                    ItemTouchHelper.ACTION_STATE_DRAG,
                    dragFlags
                )
            }

            override fun isLongPressDragEnabled(): Boolean {
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, position: Int) {
                // Swiping is not handled
            }

            // Runs once when the dragged row is released, so the order comparison happens once per
            // gesture rather than once per swap.
            override fun clearView(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder
            ) {
                mSaveAccountListOrder = isOrderChanged(recyclerView)
                toggleSaveButton()
                super.clearView(recyclerView, viewHolder)
            }
        }

    /***
     * This is the adapter to hold the account items and their headers
     */
    private inner class FavoriteAccountsAdapter internal constructor(
        var list: ArrayList<FavoriteAccountsItemViewModel>?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Unchecked lookup; position must be within the list, and saveAccountListOrder only asks
         * for 0 until itemCount.
         */
        fun getItem(position: Int): FavoriteAccountsItemViewModel {
            return list!![position]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Header rows are inflated from their own layout and tagged "no_divider"; any other
            // view type gets the account row layout.
            return if (viewType == VIEW_TYPE_HEADER) {
                val headerView =
                    LayoutInflater.from(parent.context).inflate(
                        R.layout.favoriteaccounts_item_header,
                        parent,
                        false
                    )
                headerView.tag = "no_divider"
                ViewHolderHeader(headerView)
            } else {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.favoriteaccounts_item, parent, false)
                ViewHolderAccount(view)
            }
        }

        /**
         * Binding always rebuilds the star and texts from the view model, so a recycled row shows
         * its current isSelected. A type that is neither constant binds nothing.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val viewHolderItem = list?.get(position)
            when (viewHolderItem!!.type) {
                VIEW_TYPE_ACCOUNT -> {
                    val favoriteAccountsItemHolder = holder as ViewHolderAccount
                    val imageResourceId = if (viewHolderItem.isSelected) {
                        R.drawable.ic_rating_important
                    } else {
                        R.drawable.ic_rating_not_important
                    }
                    favoriteAccountsItemHolder.isFavoriteImageView.setImageResource(imageResourceId)
                    favoriteAccountsItemHolder.accountNameTextView.text =
                        viewHolderItem.account!!.getOwnName()
                    favoriteAccountsItemHolder.accountNumberTextView.text =
                        viewHolderItem.account!!.formattedId
                }
                VIEW_TYPE_HEADER -> {
                    val headerHolder = holder as ViewHolderHeader
                    headerHolder.header.setTextFirst(viewHolderItem.text)
                }
            }
        }

        override fun getItemCount(): Int {
            return if (list == null) 0 else list!!.size
        }

        /**
         * The view model's type decides which layout onCreateViewHolder inflates.
         */
        override fun getItemViewType(position: Int): Int {
            val data = list!![position]
            return data.type
        }

        inner class ViewHolderHeader(v: View) :
            RecyclerView.ViewHolder(v) {
            val header: HeaderTwoLine = v.findViewById(R.id.itemHeader)
        }

        /**
         * Wires three gestures on an account row: a tap toggles the favorite, a long press
         * vibrates, and touching the drag icon starts a drag.
         */
        inner class ViewHolderAccount(v: View) :
            RecyclerView.ViewHolder(v), View.OnClickListener,
            View.OnLongClickListener {
            val accountNumberTextView: TextView = v.findViewById(R.id.accountNumber)
            val accountNameTextView: TextView = v.findViewById(R.id.accountName)
            private val drag: View = itemView.findViewById(R.id.dragIcon)
            val isFavoriteImageView: ImageView = v.findViewById(R.id.favoriteMark)
            override fun onClick(v: View) {
                // Finds the item from the row view's current layout position instead of an index
                // captured at bind time, so it stays correct after rows are moved.
                val item = list!![mRecyclerView!!.layoutManager!!.getPosition(v)]
                val imageResourceId: Int
                if (item.isSelected) {
                    imageResourceId = R.drawable.ic_rating_not_important
                } else {
                    imageResourceId = R.drawable.ic_rating_important
                }
                // Flips the model and updates the image directly, without notifying the adapter;
                // isFavoritesChanged then rescans every row against mFavorites.
                item.isSelected = !item.isSelected
                isFavoriteImageView.setImageResource(imageResourceId)
                mSaveFavoriteAccounts = isFavoritesChanged()
                toggleSaveButton()
            }

            /**
             * Only gives 50 ms of haptic feedback; returning false leaves the long click
             * unconsumed.
             */
            override fun onLongClick(v: View): Boolean {
                val vibrator =
                    context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                // Vibrate for 50 milliseconds
                vibrator.vibrate(50)
                return false
            }

            init {
                v.setOnClickListener(this)
                v.setOnLongClickListener(this)
                // The star only displays state; toggling goes through the row's click listener.
                isFavoriteImageView.isEnabled = false
                // Touching the icon starts a drag immediately, without waiting for a long press;
                // returning false lets the touch continue to other handlers.
                drag.setOnTouchListener { v, event ->
                    if (MotionEventCompat.getActionMasked(event) ==
                        MotionEvent.ACTION_DOWN && mItemTouchHelper != null
                    ) {
                        mItemTouchHelper!!.startDrag(this@ViewHolderAccount)
                    }
                    false
                }
            }
        }

        init {
            notifyDataSetChanged()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throws ClassCastException if the host context does not implement Callback.
        mListener = context as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.favoriteaccounts_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mRecyclerView = requireView()
            .findViewById(R.id.favorite_accounts_recyclerView)
        mRecyclerView!!.addItemDecoration(dk.daldelia.android.dashboard.DividerItemDecoration(context))
        mRecyclerView!!.layoutManager = LinearLayoutManager(context)
        mItemTouchHelper = ItemTouchHelper(itemTouchHelperCallback)
        mItemTouchHelper!!.attachToRecyclerView(mRecyclerView)
        // Read once from the arguments; the accounts getter fails if none were set.
        mAccounts = this.accounts


        // Check for restoring state and favorites
        if (savedInstanceState != null && mFavorites != null) {
            // Restoring needs mFavorites too, because refreshView calls isFavoritesChanged, which
            // dereferences it. The restored list keeps the unsaved selections and order.
            mFavoriteAccountsList = savedInstanceState.getSerializable(
                DATA_FAVORITE_ACCOUNTS_LIST
            ) as ArrayList<FavoriteAccountsItemViewModel>?
            refreshView(mFavoriteAccountsList)
        } else {
            // Otherwise the favorites are fetched again and the rows are rebuilt from mAccounts in
            // their original order.
            loadFavouriteAccounts()
        }

        // Set up the save and cancel buttons
        requireView().findViewById<View>(R.id.navigationButtons).visibility = View.VISIBLE
        val save = requireView().findViewById<NumberKeyView>(R.id.primary)
        save.setText(R.string.app_save_action)
        save.setOnClickListener { save() }
        val cancel = requireView().findViewById<NumberKeyView>(R.id.secondary)
        cancel.setText(R.string.app_cancel_action)
        cancel.setOnClickListener { mListener!!.onCancel() }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Keeps the current rows, with their unsaved selections and order, for the restore path in
        // onActivityCreated.
        outState.putSerializable(
            DATA_FAVORITE_ACCOUNTS_LIST,
            mFavoriteAccountsList
        )
        super.onSaveInstanceState(outState)
    }

    /**
     * It refreshes the shown list of accounts.
     *
     * @param list a list of accounts.
     */
    fun refreshView(list: ArrayList<FavoriteAccountsItemViewModel>?) {
        // Keeps the field and the adapter on the same list instance, which the drag swaps depend
        // on.
        mFavoriteAccountsList = list
        var adapter: FavoriteAccountsAdapter? =
            mRecyclerView!!.adapter as FavoriteAccountsAdapter?
        if (adapter == null) {
            // The first call creates the adapter; later calls swap in the new list and redraw
            // everything.
            adapter = FavoriteAccountsAdapter(list)
            mRecyclerView!!.adapter = adapter
        } else {
            adapter!!.list = list
            adapter.notifyDataSetChanged()
        }
        // Recomputes only the favorites flag; the order flag keeps its value until the next drag
        // ends.
        mSaveFavoriteAccounts = isFavoritesChanged()
        toggleSaveButton()
    }

    /**
     * Use the account service to load favourite accounts, and apply to the
     * controller.
     */
    fun loadFavouriteAccounts() {
        // A request that is already pending makes this call a no-op. done stops the task state and
        // hides the progress, and it rebuilds the rows only if success left a favorites object.
        if (!isRunning()) {
            showProgressIndicator()
            running()
            AccountService.getMobileFavoriteAccounts(AccountConfigurationProvider.getInstance()!!.preferredAgreementEntityKey,
                object : AbstractResponseListener<MobileFavoriteAccountsResponse>(this) {
                    override fun success(result: MobileFavoriteAccountsResponse?) {
                        // A null result or a missing mobileFavorites sets mFavorites to null, and
                        // done then leaves the list unchanged.
                        mFavorites = result?.mobileFavorites
                    }

                    override fun done() {
                        stopped()
                        hideProgressIndicator()
                        if (mFavorites != null) {
                            // The getter replaces mFavoriteAccountsList before refreshView assigns
                            // it again.
                            refreshView(favoriteAccountsItemList)
                        }
                    }
                })
        }
    }

    private fun save() {
        // Only the changes that the flags mark are written, and the host is told about a change
        // even when neither flag was set.
        if (mSaveFavoriteAccounts) {
            saveFavoriteAccounts()
        }
        if (mSaveAccountListOrder) {
            saveAccountListOrder()
        }
        mListener!!.onChanged()
    }

    private fun saveFavoriteAccounts() {
        // Only rows whose selection disagrees with mFavorites are written: a stored favorite that
        // was unstarred gets setFavorite false, a newly starred one gets true, and unchanged rows
        // make no call.
        for (viewHolderItem in mFavoriteAccountsList!!) {
            if (mFavorites!!.isFavorite(viewHolderItem.account) && !viewHolderItem.isSelected) {
                mFavorites!!.setFavorite(viewHolderItem.account, false)
            } else if (!mFavorites!!.isFavorite(viewHolderItem.account) && viewHolderItem.isSelected) {
                mFavorites!!.setFavorite(viewHolderItem.account, true)
            }
        }
        // Sent once after all the per-account updates, not once per account.
        AccountService.notifyFavoritesChanged()
    }

    private fun saveAccountListOrder() {
        // Collects account ids in display order; every item must have a non-null account and id.
        val accountIdentifiers = ArrayList<String>()
        //create a list of accounts by order using the recyclerview
        val adapter = mRecyclerView!!.adapter as FavoriteAccountsAdapter
        val count = adapter.itemCount
        // The guard makes the do-while behave as a plain loop over 0 until count, so an empty list
        // sends an empty order.
        if (count > 0) {
            var index = 0
            do {
                val item = adapter.getItem(index)
                accountIdentifiers.add(item.account!!.id!!)
                index++
            } while (index < count)
        }
        AccountService.updateAccountListOrder(accountIdentifiers)
    }

    /**
     * Builds the item list from the accounts and their favorite state
     */
    val favoriteAccountsItemList: ArrayList<FavoriteAccountsItemViewModel>
        get() {
            // Reading this property has a side effect: it replaces mFavoriteAccountsList with a
            // fresh list of one account row per entry of mAccounts, in that order, each starred
            // from mFavorites. That requires mFavorites to be non-null whenever mAccounts has
            // entries.
            mFavoriteAccountsList = ArrayList()
            if (mAccounts != null) {
                for (account in mAccounts!!) {
                    mFavoriteAccountsList!!.add(
                        FavoriteAccountsItemViewModel(
                            VIEW_TYPE_ACCOUNT, null,
                            account, mFavorites!!.isFavorite(account)
                        )
                    )
                }
            }
            return mFavoriteAccountsList!!
        }

    private fun toggleSaveButton() {
        val save = requireView().findViewById<View>(R.id.primary)
        // Save is enabled while either kind of change is pending and disabled once both flags are
        // back to false, such as after a row is starred and then unstarred.
        save.isEnabled = mSaveFavoriteAccounts || mSaveAccountListOrder
    }

    /**
     * Each read deserializes the array from the arguments; the arguments must exist, as
     * newInstance ensures.
     */
    private val accounts: Array<Account>?
        get() = arguments!!.getSerializable(DATA_ACCOUNTS) as Array<Account>?

    override fun getTaskActivity(): AbstractTaskActivity {
        // The cast fails if the fragment is hosted by any other kind of activity.
        return activity as AbstractTaskActivity
    }

    //Compare the inner viewmodel with saved favorites, and check for change
    private fun isFavoritesChanged(): Boolean {
        // Returns true at the first row whose selection disagrees with mFavorites. For example,
        // with rows A selected and B not, and only B stored as a favorite, it returns true at A.
        val favorites = mFavoriteAccountsList!!
        for (item in favorites) {
            if (item.isSelected) {
                if (!mFavorites!!.isFavorite(item.account)) {
                    return true
                }
            } else if (!item.isSelected) {
                if (mFavorites!!.isFavorite(item.account)) {
                    return true
                }
            }
        }
        return false
    }

    //check if the list order differs from the original order of the accounts
    private fun isOrderChanged(recyclerView: RecyclerView): Boolean {
        // Compares the ids position by position with mAccounts. For example, mAccounts A,B,C
        // against the list B,A,C differs at index 0, so the result is true. The list must hold at
        // least as many account rows as mAccounts.
        var orderChanged = false
        val adapter = recyclerView.adapter as FavoriteAccountsAdapter?
        if (mAccounts != null && mAccounts!!.size - 1 >= 0) {
            var i = 0
            do {
                if (mAccounts!![i].id != adapter!!.list!![i].account!!.id) {
                    orderChanged = true
                    break
                }
                i++
            } while (i <= mAccounts!!.size - 1)
        }
        return orderChanged
    }

    private fun showIntro() {
        Handler().postDelayed({
            // Use the first visible account
            val mRecyclerViewLayoutManager =
                mRecyclerView!!.layoutManager as LinearLayoutManager?
            val item =
                mRecyclerViewLayoutManager!!.getChildAt(mRecyclerViewLayoutManager.findFirstVisibleItemPosition())

            if (item != null) {
                TapTargetSequence(activity as Activity?)
                    .targets(
                        TapTarget.forView(
                            item.findViewById(R.id.favoriteMark),
                            getString(R.string.highlight_newfeature_favourites_title_step3),
                            getString(R.string.highlight_newfeature_favourites_body_step3)
                        )
                            .outerCircleAlpha(0.9f)
                            .textColor(R.color.colorComplementaryPrimary)
                            .descriptionTextAlpha(1.0f),
                        TapTarget.forView(
                            item.findViewById(R.id.dragIcon),
                            getString(R.string.highlight_newfeature_favourites_title_step4),
                            getString(R.string.highlight_newfeature_favourites_body_step4)
                        )
                            .outerCircleAlpha(0.9f)
                            .textColor(R.color.colorComplementaryPrimary)
                            .descriptionTextAlpha(1.0f),
                        TapTarget.forView(
                            requireView().findViewById(R.id.primary),
                            getString(R.string.highlight_newfeature_favourites_title_step5),
                            getString(R.string.highlight_newfeature_favourites_body_step5)
                        )
                            .outerCircleAlpha(0.9f)
                            .textColor(R.color.colorComplementaryPrimary)
                            .descriptionTextAlpha(1.0f)
                    )
                    .listener(object : TapTargetSequence.Listener {
                        override fun onSequenceFinish() {
                            setFeatureIntroductionShown()
                            mListener!!.onCancel()
                        }

                        override fun onSequenceStep(
                            lastTarget: TapTarget,
                            targetClicked: Boolean
                        ) {
                        }

                        override fun onSequenceCanceled(lastTarget: TapTarget) {
                            setFeatureIntroductionShown()
                        }
                    }).start()
            }
        }, 500)
    }

    fun setFeatureIntroductionShown() {
    }

    companion object {
        /**
         * The keys are prefixed with the class name so that they stay distinct from other keys in
         * the same bundle.
         */
        protected val DATA_ACCOUNTS: String =
            FavoriteAccountsFragment::class.java.name + ".DATA_ACCOUNTS"
        protected val DATA_FAVORITES: String =
            FavoriteAccountsFragment::class.java.name + ".DATA_FAVORITES"
        protected val DATA_FAVORITE_ACCOUNTS_LIST: String =
            FavoriteAccountsFragment::class.java.name + ".DATA_FAVORITE_ACCOUNTS_LIST"
        /**
         * The row view types; getItemViewType returns the view model's type, so these values must
         * match what the view models carry.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_ACCOUNT = VIEW_TYPE_HEADER + 1

        /**
         * Creates new instance of the class
         *
         * @param accounts the accounts to show
         * @return the created instance
         */
        fun newInstance(accounts: Array<AccountImpl?>?): FavoriteAccountsFragment {
            // Keeps the accounts in the arguments, so they survive fragment recreation and the
            // accounts getter can read them back.
            val dialog = FavoriteAccountsFragment()
            val arguments = Bundle()
            arguments.putSerializable(DATA_ACCOUNTS, accounts as Serializable?)
            dialog.arguments = arguments
            return dialog
        }
    }
}
