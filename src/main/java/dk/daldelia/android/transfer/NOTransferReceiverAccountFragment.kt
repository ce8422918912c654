/*
 * Lists accounts for the user to pick a transfer receiver from, inside the wizard layout with
 * form-style navigation buttons. Which accounts appear is set by an account type stored in the
 * fragment arguments. The chosen account id is written back into those arguments, so
 * selectedAccountId reports it later, and it is also reported through mListener. The hosting
 * activity must implement OnNavigationListener, because onAttach casts it and the cast throws
 * otherwise.
 */
package dk.daldelia.android.transfer

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import dk.daldelia.android.account.WizardAccountFragment
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.account.model.AccountsResponse
import dk.daldelia.android.wizard.NavigationButtonHandling
import dk.daldelia.android.wizard.OnNavigationListener

class NOTransferReceiverAccountFragment : AbstractTransferReceiverAccountFragment() {
    override var creditorName: String? = null
    private var numericAmount: Long = 0

    private var navigationListener: OnNavigationListener? = null
    protected fun getNumericAmount(): Long {
        return numericAmount
    }

    protected fun setNumericAmount(numericAmount: Long) {
        this.numericAmount = numericAmount
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        navigationListener = activity as OnNavigationListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.wizard_accounts, container, false)
    }

    /**
     * Navigation buttons are wired in onActivityCreated, after onAttach has stored the listener
     * they need.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        NavigationButtonHandling.newFormStyle(getView(), this, navigationListener)
    }

    override fun accountsLoaded() {
    }

    // The account type in the arguments decides which accounts can be selected:
    // credit, all, otherwise the debit accounts
    override fun getAccountsFromResponse(accountsResponse: AccountsResponse?): Array<Account?>? {
        // A missing or null type falls to the else branch, so the list then holds debit accounts.
        // Each list is copied into an Array<Account?> as the base class expects.
        val type = requireArguments().getSerializable(DATA_ACCOUNT_TYPE) as WizardAccountFragment.AccountType?
        return when (type) {
            WizardAccountFragment.AccountType.credit -> accountsResponse?.getAllCreditableAccounts()?.toList()?.toTypedArray<Account?>()
            WizardAccountFragment.AccountType.all -> accountsResponse?.getAccounts()?.toList()?.toTypedArray<Account?>()
            else -> accountsResponse?.getDebetAccounts()?.toList()?.toTypedArray<Account?>()
        }
    }

    override val selectedAccountId: String?
        get() = requireArguments().getString(getDATA_RECIPIENT_ACCOUNT_ID())

    /**
     * Finishing loading of shared-agreement accounts ends the base class's load-more state through
     * loadMoreDone.
     */
    override fun sharedAgreementAccountsLoaded() {
        loadMoreDone()
    }

    /**
     * The account is force-unwrapped, so a null selection throws before anything is stored or
     * reported.
     */
    override fun onAccountSelected(account: Account?) {
        // Here we already set the param for the selected account to start off with
        requireArguments().putString(getDATA_RECIPIENT_ACCOUNT_ID(), account!!.id)
        mListener!!.onReceiverAccountSelected(account.id, null)
    }

    companion object {
        /**
         * The class name is prefixed to the key so it does not clash with other keys in the
         * arguments bundle.
         */
        private val DATA_ACCOUNT_TYPE = NOTransferReceiverAccountFragment::class.java.name + "DATA_ACCOUNT_TYPE"

        @JvmOverloads
        fun newInstance(
            senderAccountNr: String?,
            recipentAccountNr: String?,
            type: WizardAccountFragment.AccountType? = WizardAccountFragment.AccountType.credit
            ): NOTransferReceiverAccountFragment {
            // newBundle is given the recipient number first and the sender second. The account
            // type is added afterwards, and with @JvmOverloads Java callers that omit it get the
            // credit type.
            val args = newBundle(recipentAccountNr, senderAccountNr)
            args.putSerializable(DATA_ACCOUNT_TYPE, type)
            val fragment = NOTransferReceiverAccountFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
