/*
 * Runs a three-step quick transfer wizard in a view pager: an amount page, a text page and a
 * confirmation page, whose pager positions match the ordinals of Page. The activity holds the
 * entered amount and own text itself. It takes them from the amount and text callbacks, saves them
 * across recreation and pushes both into the confirmation fragment each time that page is
 * selected. The pager adapter hides the later pages while the amount is invalid, but the line
 * indicator always shows three steps. Back presses go through a confirmation dialog, and only its
 * OK for this activity's request code finishes the wizard.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.viewpagerindicator.LinePageCounter
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.GenericDialog
import dk.daldelia.android.account.model.Account
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.sharedpayment.AbstractAmountFragment
import dk.daldelia.android.util.MobilbankFragmentPagerAdapter
import dk.daldelia.android.wizard.OnNavigationListener

class QuickTransferActivity : AbstractSignActivity(), AbstractAmountFragment.OnAmountChangedListener, QuickTransferText.Callback,
    GenericDialog.Callback, OnNavigationListener {

    /**
     * Latest amount reported by the amount page, stored whether valid or not; it is copied into
     * the confirmation page on selection and kept in the saved state.
     */
    private var mAmount: Long = 0
    /**
     * Nullable because both onTextSet and the saved-state restore can supply null.
     */
    private var mOwnText: String? = ""
    private var adapter: QuickTransferPagerAdapter? = null

    /**
     * Wizard steps in pager order; each ordinal is the pager position of that step, and titleId
     * becomes the action bar subtitle while the step is shown.
     */
    enum class Page(@get:StringRes val titleId: Int) {
        AMOUNT(R.string.transfer_amount_label), TEXT(R.string.transfer_message_label), CONFIRM(R.string.transfer_wizard_confirm_title);
    }

    override fun getTitleId(): Int {
        return R.string.transfer_title
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun getPagerType(): AbstractTaskActivity.PagerType {
        return AbstractTaskActivity.PagerType.LineIndicator
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val pager: ViewPager = viewPager
        adapter = QuickTransferPagerAdapter(supportFragmentManager)
        pager.adapter = adapter
        // The pager opens on the first page, so the subtitle starts with the amount step before
        // any page change fires.
        supportActionBar!!.setSubtitle(Page.AMOUNT.titleId)
        linePageIndicator.setViewPager(pager)
        linePageIndicator.setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Positions index Page.values() directly, which relies on the adapter never
                // offering more pages than Page has constants.
                supportActionBar!!.setSubtitle(Page.values()[position].titleId)

                // We would like to update the confirmation page when going to it
                if (position == Page.CONFIRM.ordinal && adapter!!.confirmFragment != null) {
                    // Only a confirmation fragment the adapter has already registered is updated,
                    // and it gets the activity's current values so edits made on earlier pages
                    // show up.
                    adapter!!.confirmFragment!!.setAmount(mAmount)
                    adapter!!.confirmFragment!!.setOwnText(mOwnText!!)
                }
            }

            override fun onPageScrolled(arg0: Int, arg1: Float, arg2: Int) {}

            override fun onPageScrollStateChanged(arg0: Int) {}
        })

        // Restoring after the listener is set still works because the listener only reads these
        // fields when a page is selected later.
        if (savedInstanceState != null) {
            mAmount = savedInstanceState.getLong(DATA_AMOUNT)
            mOwnText = savedInstanceState.getString(DATA_OWN_TEXT)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong(DATA_AMOUNT, mAmount)
        outState.putString(DATA_OWN_TEXT, mOwnText)
    }

    /**
     * Back never leaves directly; the answer arrives in questionOk or questionCancelled with
     * DATA_DIALOG_REQUEST_CODE.
     */
    override fun onBackPressed() {
        showConfirmationDialog(R.string.app_closeWizardQuestion_title,
            R.string.transfer_wizard_quit_label,
            DATA_DIALOG_REQUEST_CODE)
    }

    override fun onAmountChanged(amount: Long, valid: Boolean) {
        // Only notify if amount validity has changed
        if (adapter!!.amountValid != valid) {
            // Changing amountValid switches getCount between 1 and 3, and notifyDataSetChanged
            // lets the pager add or drop the text and confirm pages; an amount going from valid to
            // invalid leaves only the amount page.
            adapter!!.amountValid = valid
            adapter!!.notifyDataSetChanged()
        }
        mAmount = amount
    }

    /**
     * requestId is not checked, so any text callback replaces the stored text.
     */
    override fun onTextSet(text: String?, requestId: String?) {
        mOwnText = text
    }

    override fun questionOk(requestCode: Int) {
        // Only the close-wizard dialog's code ends the activity; other codes go to the base class.
        if (DATA_DIALOG_REQUEST_CODE == requestCode) {
            finish()
        } else {
            super.questionOk(requestCode)
        }
    }

    /**
     * Cancelling the close question keeps the wizard open with its state unchanged.
     */
    override fun questionCancelled(requestCode: Int) {}

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isTransfer
    }

    override fun onEditDoneOrNext() {
        // Steps the pager one page back from the current one.
        viewPager.currentItem = viewPager.currentItem - 1
    }

    override fun onEditNext() {
        viewPager.currentItem = viewPager.currentItem + 1
    }

    override fun isFirstPage(fragment: Fragment): Boolean {
        // True only when the given fragment is the very instance registered for position 0.
        return adapter!!.getRegisteredFragment(0) === fragment
    }

    override fun isLastPage(fragment: Fragment): Boolean {
        // No fragment is reported as the last page.
        return false
    }

    override fun isSecure(): Boolean {
        return true
    }

    /**
     * Builds each step's fragment from the launch intent's accounts, and its page count depends on
     * amount validity.
     */
    private inner class QuickTransferPagerAdapter(fm: FragmentManager) : MobilbankFragmentPagerAdapter<Fragment>(fm),
        LinePageCounter {
        /**
         * Set to true in init, so all three pages exist until the amount page reports an invalid
         * amount.
         */
        var amountValid: Boolean

        override fun getItem(position: Int): Fragment {
            return when {
                position == Page.AMOUNT.ordinal -> {
                    val account: Account =
                        intent.getSerializableExtra(DATA_FROM_ACCOUNT) as Account
                    QuickTransferAmount.newInstance(account)
                }
                // The text page starts empty; its result reaches the activity through onTextSet.
                position == Page.TEXT.ordinal    -> QuickTransferText.newInstance(
                    "",
                    this@QuickTransferActivity.getString(R.string.form_text_label),
                    30,
                    true,
                    "1"
                )
                position == Page.CONFIRM.ordinal -> {
                    val from: Account =
                        intent.getSerializableExtra(DATA_FROM_ACCOUNT) as Account
                    val to: Account =
                        intent.getSerializableExtra(DATA_TO_ACCOUNT) as Account
                    QuickTransferConfirm.newInstance(from, to)
                }
                else                             -> {
                    // Positions outside the three Page ordinals throw.
                    throw IllegalStateException(String.format("Position %d is not supported", position))
                }
            }
        }

        override fun getCount(): Int {
            // Only show the text and confirm pages while the amount is valid
            return if (amountValid) 3 else 1
        }

        /**
         * Fixed at 3, so the indicator shows the whole wizard even when getCount is 1.
         */
        override fun getLinePageCount(): Int {
            return 3
        }

        /**
         * Null until the adapter has registered the confirmation fragment; the nullable cast
         * accepts that.
         */
        val confirmFragment: QuickTransferConfirm?
            get() = getRegisteredFragment(Page.CONFIRM.ordinal) as QuickTransferConfirm?

        init {
            amountValid = true
        }
    }

    companion object {
        /**
         * Extra keys are prefixed with the class name; QuickTransferConfirm builds the same two
         * account key strings for its arguments.
         */
        private val DATA_FROM_ACCOUNT = QuickTransferActivity::class.java.name + ".FromAccount"
        private val DATA_TO_ACCOUNT = QuickTransferActivity::class.java.name + ".ToAccount"
        private val DATA_AMOUNT = QuickTransferActivity::class.java.name + ".Amount"
        private val DATA_OWN_TEXT = QuickTransferActivity::class.java.name + ".OwnText"
        /**
         * Identifies the close-wizard dialog in questionOk.
         */
        private const val DATA_DIALOG_REQUEST_CODE = 456

        /**
         * Creates an intent for [QuickTransferActivity] with the source and destination account set.
         *
         * @param context     Used to get class name for intent
         * @param fromAccount Account to transfer from
         * @param toAccount   Account to transfer to
         * @return an [Intent] with the source and destination account set.
         */
        @JvmStatic
        fun getLauncherIntent(context: Context?, fromAccount: Account?, toAccount: Account?): Intent {
            val intent = Intent(context, QuickTransferActivity::class.java)
            intent.putExtra(DATA_FROM_ACCOUNT, fromAccount)
            intent.putExtra(DATA_TO_ACCOUNT, toAccount)
            return intent
        }
    }
}
