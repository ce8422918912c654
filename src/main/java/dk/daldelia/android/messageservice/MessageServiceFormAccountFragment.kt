/*
 * Shows the user's accounts as a single-choice list for a message-service form, narrowed to the
 * kind of account given in the fragment arguments. newInstance stores the selected account id and
 * an AccountType in the arguments. onActivityCreated then builds the RecyclerView with an empty
 * adapter and calls loadAccounts, whose success callback picks the matching accounts and passes
 * them to refreshView to replace the adapter's list. A tapped row goes through ViewHolder.onClick
 * and onItemClicked to the hosting activity, which must implement Callback. The row whose id
 * equals the stored id is drawn checked.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.service.AccountService

class MessageServiceFormAccountFragment : AbstractTaskFragment() {

    enum class AccountType {
        credit,
        debit,
        all,
        both,
        giroDebit,
        snapCashDebit,
        snapCashCredit
    }

    interface Callback : AbstractMessageServiceFormFragment.Callback {
        fun onAccountSelected(account: AccountImpl?)
        override fun onFragmentShown(fragment: AbstractMessageServiceFormFragment?)
    }

    protected var mListener: Callback? = null

    private var mRecyclerView: RecyclerView? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The cast throws ClassCastException if the hosting activity does not implement Callback.
        mListener = activity as Callback
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.message_service_account_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        mRecyclerView = view?.findViewById<View>(android.R.id.list) as RecyclerView
        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        mRecyclerView?.addItemDecoration(DividerItemDecoration(this.requireContext()))
        // The adapter starts with a null list, so getItemCount returns 0 until the first load
        // succeeds.
        mRecyclerView?.adapter = AccountAdapter(null)
        loadAccounts()
    }

    private fun loadAccounts() {
        // If a load is already marked as running, no second request is made; the running() call
        // here and the stopped() call in done() mark the start and end of each request.
        if (isRunning) {
            return
        }
        running()
        AccountService.getAccounts(object : AbstractResponseListener<AccountsResponse>(this@MessageServiceFormAccountFragment) {
            override fun success(result: AccountsResponse?) {
                result?.let {
                    // A missing or null type, and debit, fall through to the else branch and yield
                    // the debit accounts. Turning a list into a set drops duplicates, using
                    // AccountImpl's equality.
                    var accounts: Array<out AccountImpl?>? = when (arguments?.getSerializable(DATA_ACCOUNT_TYPE) as AccountType?) {
                        AccountType.credit ->
                            result.getAllCreditableAccounts()
                        AccountType.all ->
                            result.getAccounts()
                        // With debit accounts {A, B, C} and creditable accounts {B, C, D}, the
                        // intersection gives {B, C}. A null list from the response counts as
                        // empty, so the result is then empty.
                        AccountType.both ->
                            // Debit accounts that can also be credited
                            (result.getDebetAccounts() ?: emptyArray()).toSet().intersect(
                                    (result.getAllCreditableAccounts() ?: emptyArray()).toSet()
                            ).toTypedArray()
                        AccountType.giroDebit ->
                            (result.getDebetAccounts() ?: emptyArray()).filter {
                                it?.mayUseInGiro() == true
                            }.toSet().toTypedArray()
                        // Only non-null accounts whose currency equals the currency in the app
                        // configuration are kept; the credit variant below does the same to the
                        // credit accounts.
                        AccountType.snapCashDebit ->
                            (result.getDebetAccounts() ?: emptyArray()).filter { it != null && it.currency == MobilebankConfiguration.getInstance().currency }.toSet().toTypedArray()
                        AccountType.snapCashCredit ->
                            (result.getCreditAccounts() ?: emptyArray()).filter { it != null && it.currency == MobilebankConfiguration.getInstance().currency }.toSet().toTypedArray()
                        else ->
                            result.getDebetAccounts()
                    }
                    // Null entries are removed, and a null result array becomes an empty list. An
                    // empty list clears the rows that were shown before.
                    refreshView(accounts?.filterNotNull()?.toTypedArray() ?: emptyArray())
                }
            }

            // Ends the running state begun in loadAccounts and hides the progress indicator.
            override fun done() {
                stopped()
                hideProgressIndicator()
            }
        })
    }

    /**
     * The whole list is replaced, and notifyDataSetChanged rebinds every visible row.
     */
    internal fun refreshView(accounts: Array<AccountImpl>) {
        val adapter = mRecyclerView?.adapter as AccountAdapter?
        adapter?.list = accounts.toList()
        adapter?.notifyDataSetChanged()
    }

    fun onItemClicked(account: AccountImpl) {
        mListener!!.onAccountSelected(account)
    }

    companion object {
        /**
         * Both argument keys are prefixed with the class name, so they stay distinct from other
         * entries in the Bundle.
         */
        protected val DATA_ACCOUNT_TYPE = MessageServiceFormAccountFragment::class.java.name + "DATA_ACCOUNT_TYPE"
        protected val DATA_SELECTED_ACCOUNT_ID = MessageServiceFormAccountFragment::class.java.name + "DATA_SELECTED_ACCOUNT_ID"

        /**
         * Creates a new instance with the given data.
         *
         * @param selectedAccountId    The unique ID of the currently selected account.
         * @param accountType A value indicating which kind of accounts to present.
         */
        @JvmStatic fun newInstance(selectedAccountId: String?, accountType: AccountType?): MessageServiceFormAccountFragment {
            val fragment = MessageServiceFormAccountFragment()
            val args = Bundle()
            // A null or empty id is replaced by the default payment account id, so that account is
            // pre-checked when the list appears.
            args.putString(
                    DATA_SELECTED_ACCOUNT_ID,
                    if (TextUtils.isEmpty(selectedAccountId))
                        AccountService.getDefaultPaymentAccountId()
                    else
                        selectedAccountId)
            args.putSerializable(
                    DATA_ACCOUNT_TYPE,
                    accountType)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * An adapter for presenting the account list.
     */
    private inner class AccountAdapter internal constructor(list: List<AccountImpl>?) :
            RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

        /**
         * If the provider or its preferences are null, both amount texts are set to null.
         */
        private val amountPreferences = AccountConfigurationProvider.getInstance()?.amountPreferences

        var list: List<AccountImpl>? = null

        private val disabledForeground: Drawable = ColorDrawable(
           0xAADDDDDD.toInt()
       )

        init {
            this.list = list
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.message_service_account_list_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val account = list?.get(position)

            // Accounts without an own name show their formatted id on the primary line. The
            // secondary line is made INVISIBLE rather than GONE, so it keeps its space and row
            // heights stay the same.
            if (TextUtils.isEmpty(account?.getOwnName())) {
                viewHolder.primaryLeft.text = account?.formattedId
                viewHolder.secondaryLeft.visibility = View.INVISIBLE
            } else {
                viewHolder.primaryLeft.text = account?.getOwnName()
                viewHolder.secondaryLeft.text = account?.formattedId
                viewHolder.secondaryLeft.visibility = View.VISIBLE
            }
            viewHolder.primaryRight.text = amountPreferences?.getPrimaryAmountText(account)
            viewHolder.secondaryRight.text = amountPreferences?.getSecondaryAmountText(account)
            // The stored selected id is read on every bind, so at most the rows with that id are
            // checked, and every other recycled row is unchecked.
            viewHolder.checkbox.isChecked = account?.id == arguments!!.getString(DATA_SELECTED_ACCOUNT_ID)
            // The foreground is reset on each bind because views are reused across positions.
            viewHolder.container.foreground = null
        }

        override fun getItemCount(): Int {
            return list?.size ?: 0
        }

        inner class ViewHolder internal constructor(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            var primaryLeft: TextView
            var primaryRight: TextView
            var secondaryLeft: TextView
            var secondaryRight: TextView
            var checkbox: RadioButton
            var container: FrameLayout

            init {
                primaryLeft = v.findViewById(R.id.primaryLeft)
                primaryRight = v.findViewById(R.id.primaryRight)
                secondaryLeft = v.findViewById(R.id.secondaryLeft)
                secondaryRight = v.findViewById(R.id.secondaryRight)
                checkbox = v.findViewById(R.id.selected)
                container = v.findViewById(R.id.selectAccount)
                v.setOnClickListener(this)
            }

            override fun onClick(v: View) {
                // The layout manager gives the adapter position of the tapped view, and that
                // position indexes the current list.
                onItemClicked(list!![mRecyclerView!!.layoutManager!!.getPosition(v)])
            }
        }
    }
}
