/*
 * Shows the user's accounts as a single-choice list and lets them choose which one pays the
 * message-service fee. newInstance stores the account type and the preselected id in the fragment
 * arguments. onActivityCreated installs an empty adapter and calls loadAccounts, which filters the
 * fetched accounts by that type and hands them to refreshView. A row tap goes through
 * onItemClicked to setFeeAccount, which sends the choice to MessageService and, on success,
 * reports it to the hosting activity through Callback. Both requests check isRunning first, so
 * neither one starts while another is still running.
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

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.AbstractTransactionResponseListener
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.OtpListenerNotificationDomainState
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.account.AmountPreferences
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.messageservice.service.MessageService
import dk.daldelia.android.model.StatusMessage

class MessageServiceFeeAccountFragment : AbstractTaskFragment() {

    /**
     * Set in onAttach by casting the activity, so the cast throws ClassCastException if the host
     * activity does not implement Callback.
     */
    protected var mListener: Callback? = null

    interface Callback {
        /**
         * Receives the account that was just saved; setFeeAccount always passes a non-null account
         * here.
         */
        fun onFeeAccountChanged(account: AccountImpl?)
    }

    /**
     * Chooses which subset of accounts loadAccounts lists; debit and any unmatched or missing
     * value fall through to the plain debit accounts.
     */
    enum class AccountType {
        credit, debit, all, both, giroDebit, snapCashDebit, snapCashCredit
    }

    private var mRecyclerView: RecyclerView? = null

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mListener = activity as Callback
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.message_service_account_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The root view exists here because onCreateView has already inflated the layout
        // containing android.R.id.list.
        mRecyclerView = view?.findViewById<View>(android.R.id.list) as RecyclerView
        mRecyclerView?.layoutManager = LinearLayoutManager(activity)
        mRecyclerView?.addItemDecoration(DividerItemDecoration(requireContext()))
        // Starts with a null list, so getItemCount reports 0 until refreshView supplies data.
        mRecyclerView?.adapter = AccountAdapter(null)
        loadAccounts()
    }

    private fun loadAccounts() {
        // Returns without fetching if a request is already in flight, so repeated calls do not
        // start a second load.
        if (isRunning) return
        running()

        AccountService.getAccounts(object : AbstractResponseListener<AccountsResponse>(this) {
            override fun success(result: AccountsResponse?) {
                result?.let {
                    // A null arguments bundle or a missing type yields null, which selects the
                    // else branch.
                    val accounts = when (arguments?.getSerializable(DATA_ACCOUNT_TYPE) as AccountType?) {
                        AccountType.credit -> it.getAllCreditableAccounts()
                        AccountType.all -> it.getAccounts()
                        // Intersection of debit and creditable accounts, kept in debit order and
                        // matched by AccountImpl equality, e.g. debit [A, B, C] and creditable [C,
                        // A] give [A, C].
                        AccountType.both -> LinkedHashSet(listOf(*(it.getDebetAccounts() ?: emptyArray()))).apply {
                            retainAll(LinkedHashSet(listOf(*(it.getAllCreditableAccounts() ?: emptyArray()))))
                        }.toTypedArray()
                        // The inner it shadows the response; null entries are skipped and the set
                        // drops duplicate accounts.
                        AccountType.giroDebit -> linkedSetOf<AccountImpl>().apply {
                            (it.getDebetAccounts() ?: emptyArray()).forEach {
                                if (it != null && it.mayUseInGiro()) {
                                    add(it)
                                }
                            }
                        }.toTypedArray()
                        AccountType.snapCashDebit -> linkedSetOf<AccountImpl>().apply {
                            (it.getDebetAccounts() ?: emptyArray()).forEach {
                                // Keeps only debit accounts whose currency equals the configured
                                // currency.
                                if (it != null && it.currency == MobilebankConfiguration.getInstance().getCurrency()) {
                                    add(it)
                                }
                            }
                        }.toTypedArray()
                        AccountType.snapCashCredit -> linkedSetOf<AccountImpl>().apply {
                            (it.getCreditAccounts() ?: emptyArray()).forEach {
                                if (it != null && it.currency == MobilebankConfiguration.getInstance().getCurrency()) {
                                    add(it)
                                }
                            }
                        }.toTypedArray()
                        else -> it.getDebetAccounts()
                    }
                    // A null result becomes an empty array and null entries are dropped, so the
                    // adapter never holds nulls.
                    refreshView((accounts ?: emptyArray()).filterNotNull().toTypedArray())
                }
            }

            override fun done() {
                // Clears the running state so later calls to loadAccounts or setFeeAccount are not
                // ignored.
                this@MessageServiceFeeAccountFragment.stopped()
                this@MessageServiceFeeAccountFragment.hideProgressIndicator()
            }
        })
    }

    internal fun refreshView(accounts: Array<AccountImpl>) {
        // The !! throws if this is called before onActivityCreated has set the RecyclerView.
        val adapter = mRecyclerView!!.adapter as AccountAdapter?
        adapter?.list = accounts.toList()
        // Rebinds every row, because the whole list is replaced at once.
        adapter?.notifyDataSetChanged()
    }

    private inner class AccountAdapter(var list: List<AccountImpl>?) : RecyclerView.Adapter<AccountAdapter.ViewHolder>() {

        /**
         * May be null, in which case both amount texts are set to null.
         */
        private val amountPreferences: AmountPreferences? = AccountConfigurationProvider.getInstance()?.getAmountPreferences()
        private val disabledForeground: Drawable = ColorDrawable(0xAADDDDDD.toInt())

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.message_service_account_list_item, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
            val item = list?.get(position)
            // With no own name, the formatted id becomes the main text and the second line is
            // hidden with INVISIBLE, which keeps its space in the layout.
            if (TextUtils.isEmpty(item?.getOwnName())) {
                viewHolder.primaryLeft.text = item?.formattedId
                viewHolder.secondaryLeft.visibility = View.INVISIBLE
            } else {
                viewHolder.primaryLeft.text = item?.getOwnName()
                viewHolder.secondaryLeft.text = item?.formattedId
                viewHolder.secondaryLeft.visibility = View.VISIBLE
            }
            viewHolder.primaryRight.text = amountPreferences?.getPrimaryAmountText(item)
            viewHolder.secondaryRight.text = amountPreferences?.getSecondaryAmountText(item)
            // Checked only for the account whose id matches the one stored in the arguments when
            // the fragment was created.
            viewHolder.checkbox.isChecked = item?.id == arguments?.getString(DATA_SELECTED_ACCOUNT_ID)
            // Clears any foreground a recycled row view may still carry.
            viewHolder.container.foreground = null
        }

        override fun getItemCount(): Int = list?.size ?: 0

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v), View.OnClickListener {
            var primaryLeft: TextView = v.findViewById(R.id.primaryLeft)
            var primaryRight: TextView = v.findViewById(R.id.primaryRight)
            var secondaryLeft: TextView = v.findViewById(R.id.secondaryLeft)
            var secondaryRight: TextView = v.findViewById(R.id.secondaryRight)
            var checkbox: RadioButton = v.findViewById(R.id.selected)
            var container: FrameLayout = v.findViewById(R.id.selectAccount)

            init {
                v.setOnClickListener(this)
            }

            /**
             * Looks up the tapped row's position through the layout manager and falls back to
             * index 0 if the position is unavailable.
             */
            override fun onClick(v: View) {
                list?.let {
                    onItemClicked(it[mRecyclerView?.layoutManager?.getPosition(v)
                            ?: 0])
                }
            }
        }
    }

    fun onItemClicked(account: AccountImpl) {
        setFeeAccount(account)
    }

    fun setFeeAccount(account: AccountImpl) {
        // Ignores taps while the account load or an earlier save is still running.
        if (isRunning) return

        runAndShowProgressIndicator()
        MessageService.setFeeAccount(object : AbstractTransactionResponseListener(this, OtpListenerNotificationDomainState.NOTIFICATION) {
            override fun success(result: StatusMessage) {
                // The callback fires only on success, so the host learns of the new fee account
                // only after the service has accepted it.
                mListener?.onFeeAccountChanged(account)
            }

            override fun done() {
                // Clears the running state and hides the progress indicator that was shown before
                // the request.
                this@MessageServiceFeeAccountFragment.stopAndHideProgressIndicator()
            }
        }, account)
    }

    companion object {
        /**
         * Keys are prefixed with the class name so they do not collide with other entries in the
         * same Bundle.
         */
        protected val DATA_ACCOUNT_TYPE = MessageServiceFeeAccountFragment::class.java.name + "DATA_ACCOUNT_TYPE"
        protected val DATA_SELECTED_ACCOUNT_ID = MessageServiceFeeAccountFragment::class.java.name + "DATA_SELECTED_ACCOUNT_ID"

        fun newInstance(selectedAccountId: String?, accountType: AccountType): MessageServiceFeeAccountFragment {
            return MessageServiceFeeAccountFragment().apply {
                arguments = Bundle().apply {
                    // A null or empty id is replaced by the default payment account id, so that
                    // account is preselected.
                    putString(DATA_SELECTED_ACCOUNT_ID, if (TextUtils.isEmpty(selectedAccountId)) AccountService.getDefaultPaymentAccountId() else selectedAccountId)
                    putSerializable(DATA_ACCOUNT_TYPE, accountType)
                }
            }
        }
    }

}
