/*
 * Shows the accounts a transfer can go to in a load-more list, and lets a subclass react when one
 * is picked. On first creation it loads the creditable accounts, wraps them in an AccountAdapter,
 * and then merges in shared agreement accounts. Creditor entries can be appended later through
 * setCreditors. The adapter's list is saved in the bundle, so a recreated fragment reuses it and
 * only refetches what is not marked loaded. Clicks go to the abstract onAccountSelected. Rows use
 * the subclass's selectedAccountId and creditorName to set their radio buttons. The sender
 * account, kept in the fragment arguments, is shown disabled.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.RadioButton

import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractTaskFragment
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.account.AmountPreferences
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.model.PaymentResourceCreditorAccount
import dk.daldelia.android.account.model.SharedAgreementGroups
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.sharedpayment.model.AccountCreditor
import dk.daldelia.android.sharedpayment.model.Creditor
import dk.daldelia.android.ui.LoadMoreListView
import dk.daldelia.android.util.ColorUtils

import java.util.Arrays

/**
 * Subclasses supply the selected account id, the chosen creditor name and three callbacks, which
 * this class calls as loading moves on and as rows are clicked.
 */
abstract class AbstractTransferReceiverAccountFragment : AbstractTaskFragment() {
    /**
     * The adapter can only be replaced through setAdapter, and its list is what
     * onSaveInstanceState stores.
     */
    var accountAdapter: AccountAdapter? = null
        private set
    private var mListView: LoadMoreListView? = null
    var mListener: OnReceiverAccountListener? = null

    interface OnReceiverAccountListener {
        fun onReceiverAccountSelected(accountId: String?, creditorName: String?)
        fun onReceiverAccountChanged(accountNo: String?)
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // The host activity must implement OnReceiverAccountListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mListener = activity as OnReceiverAccountListener
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The layout must contain a LoadMoreListView with the id android.R.id.list, or this cast
        // fails.
        mListView = requireView().findViewById<View?>(android.R.id.list) as LoadMoreListView
        mListView!!.onItemClickListener =
            AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                onAccountSelected(accountAdapter!!.getItem(position))
                // Redrawing after the callback lets every row re-read selectedAccountId and
                // creditorName, so the radio buttons follow the new choice.
                accountAdapter!!.notifyDataSetChanged()
            }
        // A restored list is used only when no adapter already exists, so an adapter the fragment
        // still holds takes precedence over the bundle.
        if (accountAdapter == null && savedInstanceState != null && savedInstanceState.containsKey(DATA_ACCOUNTS)) {
            accountAdapter = AccountAdapter(savedInstanceState.getSerializable(DATA_ACCOUNTS) as ArrayList<Account?>?)
        }
        if (accountAdapter != null) {
            setAdapter(accountAdapter!!)
            // The loaded flag is not part of the bundle, so a restored adapter always starts with
            // it false; shared agreements are then fetched again, and duplicates are dropped in
            // addSharedAgreementAccounts.
            if (!accountAdapter!!.isSharedAgreementsLoaded) {
                fetchSharedAgreementAccounts()
            } else {
                sharedAgreementAccountsLoaded()
            }
        } else {
            // With nothing saved, a full load runs: accounts first, then shared agreement
            // accounts.
            fetchAccounts()
        }
    }

    fun showLoadmore(resourceId: Int) {
        mListView!!.running(resourceId)
    }

    fun hideLoadmore() {
        mListView!!.stopped()
    }

    fun loadMoreDone() {
        mListView!!.done()
    }

    val isLoadmoreRunning: Boolean
        get() = if (mListView == null) false else mListView!!.isRunning

    override fun onResume() {
        super.onResume()
        // If a request is still in flight when the fragment resumes, the progress indicator is
        // shown again.
        if (isRunning) {
            showProgressIndicator()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (accountAdapter != null) {
            // The list saved here also holds any shared agreement and creditor rows appended so
            // far, not just the first accounts.
            outState.putSerializable(DATA_ACCOUNTS, accountAdapter!!.accounts)
        }
    }

    private fun fetchAccounts() {
        Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchAccounts start")
        // The running state stops a second accounts request while one is in progress.
        if (isRunning) {
            return
        }
        running()
        AccountService.getAccounts(object : AbstractResponseListener<AccountsResponse>(this) {
            override fun success(result: AccountsResponse?) {
                Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchAccounts success")
                // Each success builds a new adapter, which also resets both loaded flags.
                setAccounts(getAccountsFromResponse(result))
            }

            override fun done() {
                super.done()
                Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchAccounts done")
                stopped()
                Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchAccounts stopped")
                // The shared agreement fetch is chained in done, so it starts only after the
                // accounts request has finished and the progress indicator is hidden.
                fetchSharedAgreementAccounts()
            }
        })
    }


    /**
     * Fetch the shared agreement accounts only
     */
    private fun fetchSharedAgreementAccounts() {
        Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchSharedAgreementAccounts")
        // The load-more footer also acts as the in-flight flag for this request.
        if (isLoadmoreRunning) {
            return  // Already running
        }
        Log.d(AbstractTransferReceiverAccountFragment::class.java.simpleName, "fetchSharedAgreementAccounts before start")
        // A missing transfer configuration throws here.
        val config = TransferConfigurationProvider.getTransferConfiguration()!!
        if (!config.isSharedAgreementsAccount) {
            // When shared agreements are turned off, an empty list is merged so the adapter flag
            // is still set and the callback still fires.
            addSharedAgreementAccounts(ArrayList<Account?>(0))
            sharedAgreementAccountsLoaded()
            return
        }
        showLoadmore(R.string.account_loadSharesAgreementAccounts_label)
        AccountService.getSharedAgreementAccounts(object : AbstractResponseListener<SharedAgreementGroups>(this) {
            override fun success(result: SharedAgreementGroups?) {
                if (result != null) {
                    val accounts: MutableList<Account?> = ArrayList<Account?>()
                    val sharedAgreementGroups = result.sharedAgreementGroupList
                    // Every group's account array is flattened into one list before it is merged.
                    for (sharedAgreementGroup in sharedAgreementGroups) {
                        val accountModels = sharedAgreementGroup.accountModelList
                        accounts.addAll(Arrays.asList(*accountModels))
                    }
                    addSharedAgreementAccounts(accounts)
                }
            }

            override fun done() {
                super.done()
                hideLoadmore()
                // The callback runs from done, after the footer is hidden.
                sharedAgreementAccountsLoaded()
            }
        })
    }


    /**
     * The default uses every creditable account from the response; a null response gives null,
     * which setAccounts turns into an empty list.
     */
    open fun getAccountsFromResponse(accountsResponse: AccountsResponse?): Array<Account?>? {
        return accountsResponse?.getAllCreditableAccounts()?.toList()?.toTypedArray<Account?>()
    }

    private fun setAccounts(accounts: Array<Account?>?) {
        setAdapter(AccountAdapter(accounts ?: emptyArray()))
    }

    private fun addSharedAgreementAccounts(sharedAccounts: List<Account?>) {
        // If no adapter exists yet, this does nothing and the loaded flag stays false.
        accountAdapter?.addSharedAgreementAccounts(sharedAccounts)
    }

    fun setAdapter(adapter: AccountAdapter) {
        accountAdapter = adapter
        mListView!!.setAdapter(accountAdapter)
        // accountsLoaded fires on every adapter swap, including one restored from the bundle.
        accountsLoaded()
    }

    val senderAccountNo: String?
        get() = requireArguments().getString(DATA_SENDER_ACCOUNT_ID)

    override fun running() {
        super.running()
        showProgressIndicator()
    }

    override fun stopped() {
        super.stopped()
        hideProgressIndicator()
    }

    fun setSenderAccount(senderAccountNo: String?) {
        // Kept in the arguments so that isEnabled sees it and it outlives recreation; the redraw
        // updates the disabled overlays.
        requireArguments().putString(DATA_SENDER_ACCOUNT_ID, senderAccountNo)
        if (accountAdapter != null) {
            accountAdapter!!.notifyDataSetChanged()
        }
    }

    abstract val selectedAccountId: String?

    abstract var creditorName: String?

    fun setCreditors(creditors: Array<Creditor<PaymentResourceCreditorAccount?>?>?) {
        // This needs an adapter to exist already, or it throws.
        accountAdapter!!.setCreditors(creditors)
    }

    fun creditorsLoaded(): Boolean {
        return accountAdapter?.isCreditorsLoaded ?: false
    }

    /**
     * Holds one mutable list: accounts first, then appended shared agreement accounts and creditor
     * entries.
     */
    inner class AccountAdapter : BaseAdapter {
        val accounts: ArrayList<Account?>?
        private val creditorBackgroundColor: Int

        // CHECKSTYLE:OFF
        private val accountBackgroundColor: Int
        var isCreditorsLoaded: Boolean = false
            private set
        var isSharedAgreementsLoaded: Boolean = false
            private set

        // CHECKSTYLE:ON
        private val disabledForeground: Drawable = ColorDrawable(0xAADDDDDD.toInt())

        private val amountPreferences: AmountPreferences? =
            AccountConfigurationProvider.getInstance()?.amountPreferences

        /**
         * Copies the array into a new ArrayList so that later rows can be appended.
         */
        public constructor(accounts: Array<Account?>) : this(ArrayList<Account?>(Arrays.asList<Account?>(*accounts)))

        constructor(accounts: ArrayList<Account?>?) {
            // Creditor rows are tinted with the base colour at 20% alpha; plain account rows stay
            // transparent.
            creditorBackgroundColor =
                ColorUtils.adjustAlpha(ColorUtils.getBaseColor(activity), 0.2f)
            accountBackgroundColor = resources.getColor(android.R.color.transparent)
            this.accounts = accounts
        }

        fun addSharedAgreementAccounts(sharedAccounts: List<Account?>) {
            for (account in sharedAccounts) {
                // The duplicate check uses Account.equals, so a shared account that equals an
                // existing one is skipped.
                if (!accounts!!.contains(account)) {
                    accounts.add(account)
                }
            }
            isSharedAgreementsLoaded = true
            notifyDataSetChanged()
        }

        fun setCreditors(creditorList: Array<Creditor<PaymentResourceCreditorAccount?>?>?) {
            val creditors = creditorList ?: emptyArray()
            // Adds one row for each payment of each creditor. For creditor "X" with payment "Rent"
            // the row is named "X (Rent)". It is just "X" when the description is empty or equals
            // the name.
            for (creditor in creditors) {
                for (payment in creditor?.getPayments() ?: emptyArray()) {
                    val name =
                        if (creditor?.getName() == payment?.description || TextUtils.isEmpty(payment?.description))
                            creditor?.getName()
                        else
                            String.format("%s (%s)", creditor?.getName(), payment?.description)

                    // Creditors have to be of the same base class as Account
                    val accountCreditor = AccountCreditor(
                        payment?.creditorResource?.id, name, "", "", "", ""
                    )
                    // Creditor rows always go after every account already in the list.
                    accounts!!.add(accountCreditor)
                }
            }
            isCreditorsLoaded = true
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return accounts?.size ?: 0
        }

        override fun getItem(position: Int): Account? {
            return accounts?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return 0
        }

        override fun getView(position: Int, v: View?, parent: ViewGroup): View {
            val convertView = v ?: LayoutInflater.from(parent.context).inflate(R.layout.wizard_select_two_lines_item, parent, false)
            val account = getItem(position)
            val selected = ViewHolder.get(convertView, R.id.selected) as RadioButton
            val accountCreditor: AccountCreditor?
            if (account is AccountCreditor) {
                accountCreditor = account
                // A creditor row is checked when its own name equals creditorName.
                selected.isChecked = if (accountCreditor.getOwnName() == creditorName) true else false
            } else {
                // A plain account row is checked only when no creditor name is set and its id
                // equals selectedAccountId, so a chosen creditor clears every account row.
                selected.isChecked = (TextUtils.isEmpty(creditorName) && account?.id == selectedAccountId)
                accountCreditor = null
            }
            ViewHolder.getTextView(convertView, R.id.primaryLeft).text = account?.getOwnName()
            ViewHolder.getTextView(convertView, R.id.secondaryLeft).text = account?.formattedId
            if (accountCreditor != null) {
                ViewHolder.getTextView(convertView, R.id.primaryRight).setText(R.string.transfer_creditors_action)
                val currencyCode = accountCreditor.currency
                ViewHolder.getTextView(convertView, R.id.secondaryRight).text = (getBankConfiguration().formatAmountCurrency(currencyCode))
                // The background is set on both branches because recycled views may come from
                // either kind of row.
                convertView.setBackgroundColor(creditorBackgroundColor)
            } else {
                ViewHolder.getTextView(convertView, R.id.primaryRight).setText(amountPreferences?.getPrimaryAmountText(account) ?: "")
                ViewHolder.getTextView(convertView, R.id.secondaryRight).setText(amountPreferences?.getSecondaryAmountText(account) ?: "")
                convertView.setBackgroundColor(accountBackgroundColor)
            }
            (ViewHolder.get(convertView, R.id.wizard_select_frame) as FrameLayout).foreground =
                if (isEnabled(position)) null else disabledForeground
            return convertView
        }

        override fun isEnabled(position: Int): Boolean {
            val account = getItem(position)
            // Only the row whose id equals the sender account is disabled; if both are null, that
            // row counts as equal and is disabled too.
            return account?.id != senderAccountNo
        }
    }

    /**
     * Called with the clicked row's Account, which may be an AccountCreditor.
     */
    abstract fun onAccountSelected(account: Account?)

    abstract fun accountsLoaded()

    /**
     * Called once shared agreement accounts have been merged, or skipped by the configuration.
     */
    abstract fun sharedAgreementAccountsLoaded()

    companion object {
        // The keys are prefixed with the class name so they do not clash with other entries in the
        // same Bundle.
        private val DATA_SENDER_ACCOUNT_ID: String =
            AbstractTransferReceiverAccountFragment::class.java.getName() + "DATA_SENDER_ACCOUNT_ID"
        private val DATA_RECIPIENT_ACCOUNT_ID: String =
            AbstractTransferReceiverAccountFragment::class.java.getName() + "DATA_RECIPENT_ACCOUNT_ID"
        private val DATA_ACCOUNTS: String =
            AbstractTransferReceiverAccountFragment::class.java.getName() + ".DATA_ACCOUNTS"
        fun getDATA_SENDER_ACCOUNT_ID(): String {
            return DATA_SENDER_ACCOUNT_ID
        }

        fun getDATA_RECIPIENT_ACCOUNT_ID(): String {
            return DATA_RECIPIENT_ACCOUNT_ID
        }

        // Builds the arguments this fragment reads; the sender id put here is what senderAccountNo
        // and isEnabled use.
        fun newBundle(
            receiverAccountNo: String?, senderAccountNo: String?
        ): Bundle {
            val args = Bundle()
            args.putString(DATA_SENDER_ACCOUNT_ID, senderAccountNo)
            args.putString(DATA_RECIPIENT_ACCOUNT_ID, receiverAccountNo)
            return args
        }
    }
}
