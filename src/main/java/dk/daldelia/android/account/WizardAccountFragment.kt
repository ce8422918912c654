/*
 * Shows a selectable list of payment accounts as one wizard step and reports the chosen account to
 * the host activity. newInstance builds an arguments Bundle that holds the selected account id, an
 * AccountType filter and a pure-wizard flag. onActivityCreated sets up the list and restores any
 * saved accounts. The task provider loads accounts through AccountService, and dataLoaded filters
 * them by type, may preselect the default account and fills the adapter. The arguments Bundle is
 * the shared selection state: the click handler writes it, and getView and
 * updateNavigationHandling read it.
 */
package dk.daldelia.android.account

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.FrameLayout
import android.widget.RadioButton
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.MobilebankConfiguration
import dk.daldelia.android.TaskManagerFragment
import dk.daldelia.android.TaskProvider
import dk.daldelia.android.ViewHolder
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.account.service.AccountService
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.ui.LoadMoreListView
import dk.daldelia.android.wizard.Mode
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener
import dk.daldelia.android.wizard.ResetFragment
import java.io.Serializable

/**
 * The payment account wizard card.
 */
open class WizardAccountFragment : TaskManagerFragment<Void, AccountsResponse>(), ResetFragment {

    protected open fun createAdapter(): AccountAdapter =
        AccountAdapter()

    /**
     * The host activity is cast to both listener interfaces, so any activity that hosts this
     * fragment must implement OnAccountSelectedListener and OnNavigationListener, or a
     * ClassCastException is thrown here.
     */
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        selectedListener = activity as OnAccountSelectedListener
        navigationListener = activity as OnNavigationListener
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? = inflater.inflate(R.layout.wizard_accounts, container, false)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Saved state is used only when isCorrectSavedInstanceState accepts it. Otherwise the
        // adapter's accounts stay null and isLoaded returns false.
        val savedInstance = if (isCorrectSavedInstanceState(savedInstanceState)) savedInstanceState else null
        val listView = requireView().findViewById<View>(android.R.id.list) as LoadMoreListView
        listView.setLoadMoreEnabled(false)
        adapter = createAdapter()
        listView.adapter = adapter
        // The chosen id is stored in the arguments Bundle rather than in a field, so it persists
        // with the fragment. notifyDataSetChanged redraws the rows so that getView moves the
        // checked radio button to the clicked row.
        listView.setOnItemClickListener { _, _, position, _ ->
            requireArguments().putCharSequence(DATA_SELECTED_ACCOUNT_ID, adapter!!.getItem(position)?.id)
            adapter!!.notifyDataSetChanged()
            updateNavigationHandling()
            selectedListener!!.onChanged(adapter!!.getItem(position))
        }

        listView.done()
        // Restores the array written by onSaveInstanceState. With no usable saved state this
        // assigns null, which leaves the list empty.
        adapter?.accounts = savedInstance?.let {
            MobilebankApplication.getArray(it.getSerializable(DATA_ACCOUNTS), AccountImpl::class.java)
        }
        updateNavigationHandling()
    }

    /**
     * A new NavigationButtonHandling is built on every call. In pure-wizard mode the right button
     * is enabled only when a non-empty id is stored; for example, a null or empty stored id leaves
     * it disabled. Form style applies no such check.
     */
    protected fun updateNavigationHandling() {
        if (isPureWizard) {
            mNavigationHandling = NavigationButtonHandling.newWizardStyle(
                view,
                this,
                navigationListener,
            )
            val right = mNavigationHandling?.right
            if (right != null) {
                right.isEnabled = !TextUtils.isEmpty(requireArguments().getString(DATA_SELECTED_ACCOUNT_ID))
            }
        } else {
            mNavigationHandling =
                    NavigationButtonHandling.newFormStyle(view, this, navigationListener)
        }
    }

    /**
     * Saves the loaded accounts so that onActivityCreated can refill the list after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable(DATA_ACCOUNTS, adapter!!.accounts as Serializable?)
    }

    protected var numericAmount = 0L

    private var mode: Mode? = null

    protected var mNavigationHandling: NavigationButtonHandling? = null
    protected var navigationListener: OnNavigationListener? = null

    private var adapter: AccountAdapter? = null

    interface OnAccountSelectedListener {

        fun onChanged(account: AccountImpl?)

        fun onInitialized(account: AccountImpl?)
    }

    protected var selectedListener: OnAccountSelectedListener? = null

    /**
     * This is false unless newInstance or getArguments stored true.
     */
    private val isPureWizard: Boolean
        get() = requireArguments().getBoolean(DATA_PURE_WIZARD, false)

    /**
     * Adapts the accounts array to rows with a radio button that is checked for the stored
     * selected id.
     */
    protected inner class AccountAdapter : BaseAdapter() {

        // This overlay is drawn over rows whose position isEnabled reports false.
        private val disabledForeground: Drawable =
            ColorDrawable(-0x55222223)

        var accounts: Array<out AccountImpl?>? = null
        // The amount preferences are fetched once, when the adapter is created, and are then
        // reused for every row.
        private val amountPreferences: AmountPreferences? =
            AccountConfigurationProvider.getInstance()!!.getAmountPreferences()

        // A null array counts as an empty list.
        override fun getCount(): Int = accounts?.size ?: 0

        override fun getItem(position: Int): AccountImpl? = accounts?.get(position)

        override fun getItemId(position: Int): Long = position.toLong()


        override fun getView(
            position: Int,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // A recycled convertView is reused when given; otherwise a row is inflated from the
            // fragment's activity, which must still be attached.
            val view = convertView ?: this@WizardAccountFragment.activity!!
                .layoutInflater
                .inflate(R.layout.wizard_select_two_lines_item, parent, false)
            val account = getItem(position)
            // Without an own name, the formatted id is the only text. INVISIBLE keeps the row
            // height unchanged. With a name, the id moves to the second line with a spoken label.
            if (TextUtils.isEmpty(account?.getOwnName())) {
                ViewHolder.getTextView(view, R.id.primaryLeft).text = account?.formattedId
                ViewHolder.get<View>(view, R.id.secondaryLeft).visibility = View.INVISIBLE
            } else {
                ViewHolder.getTextView(view, R.id.primaryLeft).text = account?.getOwnName()
                val txt = account?.formattedId
                ViewHolder.getTextView(view, R.id.secondaryLeft).also {
                    val description = "${getString(R.string.payment_account_label)} $txt"
                    it.text = txt
                    it.contentDescription = description
                }
                ViewHolder.get<View>(view, R.id.secondaryLeft).visibility = View.VISIBLE
            }

            // The amount texts come from amountPreferences. Only the primary amount gets a
            // labelled content description.
            ViewHolder.getTextView(view, R.id.primaryRight).also {
                val txt = amountPreferences!!.getPrimaryAmountText(account)
                it.text = txt
                it.contentDescription =
                        "${getString(R.string.payment_amount_label)} $txt"
            }

            ViewHolder.getTextView(view, R.id.secondaryRight).also {
                it.text = amountPreferences!!.getSecondaryAmountText(account)
            }

            val radioButton = ViewHolder.get(
                view,
                R.id.selected
            ) as RadioButton
            radioButton.isChecked = account?.id == arguments!!.getString(
                DATA_SELECTED_ACCOUNT_ID,
            )
            // In ReadOnly mode the row's controls are disabled.
            if (mode === Mode.ReadOnly) {
                enableControls(view, false)
            }

            // The foreground is set or cleared on every bind because rows are recycled. A reused
            // row from a disabled position would otherwise keep its overlay.
            val frame = ViewHolder.get(view, R.id.wizard_select_frame) as FrameLayout
            frame.foreground = if (!isEnabled(position))
                disabledForeground
            else null
            return view
        }

        // Delegates to the fragment's open isEnabled(Account), so subclasses decide which rows are
        // enabled. ListView does not deliver clicks for disabled items.
        override fun isEnabled(position: Int): Boolean =
            this@WizardAccountFragment.isEnabled(getItem(position))
    }

    /**
     * Selects which subset of the loaded accounts dataLoaded shows. The value is stored in the
     * arguments Bundle.
     */
    enum class AccountType {
        credit,
        debit,
        all, // All accounts, both credit and debit
        both, // Only accounts that are both debit and credit
        giroDebit, // Only debit accounts that may be used in Giro
        snapCashDebit, // Only debit accounts in the configured currency
        snapCashCredit, // Only credit accounts in the configured currency
    }

    /**
     * Subclass hook; the default enables every row.
     */
    protected open fun isEnabled(account: Account?): Boolean = true

    override fun reset() {}

    /**
     * True once any array is set, even an empty one.
     */
    override fun isLoaded(): Boolean = adapter!!.accounts != null

    override fun getTaskProvider(): TaskProvider<Void, AccountsResponse>? =
        object : TaskProvider<Void, AccountsResponse>() {
            // Fetches all accounts in one call. dataLoaded receives the response.
            override fun loadData(listener: AbstractResponseListener<AccountsResponse>): AbstractAsync.AsyncTaskWrapper<Void, AccountsResponse>? =
                AccountService.getAccounts(listener)

            // Reads the filter from the arguments. A missing type falls to the else branch and is
            // treated like debit.
            override fun dataLoaded(restApiResult: AccountsResponse?) {
                val accountType = arguments!!.getSerializable(
                    DATA_ACCOUNT_TYPE
                ) as AccountType?

                val data: Array<out AccountImpl?>? = when (accountType) {
                    AccountType.credit -> restApiResult?.getAllCreditableAccounts()
                    AccountType.all -> restApiResult?.getAccounts()
                    // Only accounts that have debit and credit
                    AccountType.both -> restApiResult?.getDebetAccounts()?.toMutableSet()?.apply {
                        // Intersection of the debit and creditable sets, compared by AccountImpl
                        // equality. Example: debit {A, B} and creditable {B, C} give {B}.
                        // toMutableSet keeps first-seen order and drops duplicates.
                        val creditableAccounts = restApiResult?.getAllCreditableAccounts()?.toMutableSet().orEmpty()
                        retainAll(creditableAccounts)
                    }?.toTypedArray()
                    // Only debit accounts that may be used in Giro
                    AccountType.giroDebit -> mutableSetOf<AccountImpl?>().apply {
                        // Keeps only debit accounts whose mayUseInGiro returns true. The
                        // LinkedHashSet keeps response order and removes repeats.
                        restApiResult?.getDebetAccounts()!!.forEach {
                            if (it?.mayUseInGiro() == true) {
                                add(it)
                            }
                        }
                    }.toTypedArray()

                    // Only debit accounts in the configured currency
                    AccountType.snapCashDebit -> mutableSetOf<AccountImpl?>().apply {
                        // Keeps only debit accounts whose currency equals the currency in
                        // MobilebankConfiguration.
                        restApiResult?.getDebetAccounts()!!.forEach {
                            if (it?.currency == MobilebankConfiguration.getInstance().currency
                            ) {
                                add(it)
                            }
                        }
                    }.toTypedArray()
                    // Only credit accounts in the configured currency
                    AccountType.snapCashCredit -> mutableSetOf<AccountImpl?>().apply {
                        // Unlike the credit case, this branch starts from getCreditAccounts rather
                        // than getAllCreditableAccounts.
                        restApiResult?.getCreditAccounts()!!.forEach {
                            if (it!!.currency == MobilebankConfiguration.getInstance().currency)
                                add(it)
                        }
                    }.toTypedArray()
                    AccountType.debit -> restApiResult?.getDebetAccounts()
                    else -> restApiResult?.getDebetAccounts()
                }

                // When no account was chosen, the default payment account is preselected if it is
                // in the loaded list. This runs before the adapter refresh below, so the radio
                // buttons and onInitialized see it.
                val defaultAccountId = AccountService.getDefaultPaymentAccountId()
                // Example: the stored id is empty and the default id is X. If X is in data, X is
                // stored. If X is absent, nothing is stored, and in pure-wizard mode the right
                // button stays disabled.
                if (arguments!!.getString(DATA_SELECTED_ACCOUNT_ID).isNullOrEmpty() &&
                    data?.any { it?.id == defaultAccountId } == true
                )
                    arguments!!.putString(
                        DATA_SELECTED_ACCOUNT_ID,
                        defaultAccountId,
                    )

                // The accounts are assigned before notifyDataSetChanged so that the redraw binds
                // the new rows.
                adapter?.accounts = data
                adapter!!.notifyDataSetChanged()
                // onInitialized is called once for each entry whose id matches the stored id, so
                // duplicate ids in data would cause repeated calls.
                if (!TextUtils.isEmpty(arguments?.getString(DATA_SELECTED_ACCOUNT_ID))) {
                    for (each in data!!) {
                        if (each!!.id == arguments!!.getString(DATA_SELECTED_ACCOUNT_ID)) {
                            selectedListener!!.onInitialized(each)
                        }
                    }
                }

                // Refreshes the buttons because the preselection above may have set an id.
                updateNavigationHandling()
            }

        }

    /**
     * The keys are prefixed with the class name so that they do not clash with other entries in a
     * shared Bundle.
     */
    companion object {
        private val DATA_SELECTED_ACCOUNT_ID =
            WizardAccountFragment::class.java.name + ".SelectedAccountId"

        private val DATA_ACCOUNT_TYPE =
            WizardAccountFragment::class.java.name + ".AccountType"

        private val DATA_ACCOUNTS = WizardAccountFragment::class.java.name + ".Accounts"
        private val DATA_PURE_WIZARD = WizardAccountFragment::class.java.name + ".PureWizard"

        /**
         * For the debit type with an empty id, the default payment account id is stored at
         * creation. Other types keep the given id, so they rely on dataLoaded to preselect it.
         * Example: newInstance(null) stores the default id, debit and false.
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            selectedAccountId: String?,
            type: AccountType = AccountType.debit,
            pureWizard: Boolean = false,
        ): WizardAccountFragment {
            return WizardAccountFragment()
                .apply {
                    arguments =
                            getArguments(
                                if (type === AccountType.debit && TextUtils.isEmpty(
                                        selectedAccountId
                                    )
                                ) {
                                    AccountService.getDefaultPaymentAccountId()
                                } else {
                                    selectedAccountId
                                },
                                type,
                                pureWizard,
                            )
                }
        }

        /**
         * Debit type and not pure wizard. Unlike newInstance, this stores the id as given, without
         * substituting the default.
         */
        @JvmStatic
        fun getArguments(selectedAccountId: String?): Bundle {
            return getArguments(selectedAccountId, AccountType.debit, false)
        }

        /**
         * Writes all three keys. The id is stored even when it is null.
         */
        @JvmStatic
        protected fun getArguments(
            selectedAccountId: String?,
            type: AccountType,
            pureWizard: Boolean,
        ): Bundle {
            val args = Bundle()
            args.putString(DATA_SELECTED_ACCOUNT_ID, selectedAccountId)
            args.putSerializable(DATA_ACCOUNT_TYPE, type)
            args.putBoolean(DATA_PURE_WIZARD, pureWizard)

            return args
        }
    }

}
