/*
 * Hosts MessageServiceFeeAccountFragment in debit mode, preselected with the id of the account
 * passed in the launch intent. Callers build that intent with getLauncherIntent, and the account
 * property reads the extra back. When the fragment reports a change through its Callback, the
 * activity shows a confirming toast, returns RESULT_OK and finishes.
 */
package dk.daldelia.android.messageservice

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.account.model.AccountBase
import dk.daldelia.android.account.model.AccountImpl
import dk.daldelia.android.model.login.ServiceConfiguration

class MessageServiceFeeAccountActivity : AbstractSignActivity(), MessageServiceFeeAccountFragment.Callback {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(mainContentFrameResourceId,
                    MessageServiceFeeAccountFragment.newInstance(
                            if (account == null)
                                ""
                            else
                                account!!.id, MessageServiceFeeAccountFragment.AccountType.debit),
                    TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT).commit()
        }

        setSubtitle(getString(R.string.notification_fee_account_subtitle_label))
    }

    override fun getTitleId(): Int = R.string.notification_title

    override fun onFeeAccountChanged(account: AccountImpl?) {
        // The toast names the account by its own name when set, otherwise by its formatted id.
        if (TextUtils.isEmpty(account?.getOwnName()))
            DefaultToast.showShortToast(getString(R.string.notification_fee_account_set_label, account?.formattedId))
        else
            DefaultToast.showShortToast(getString(R.string.notification_fee_account_set_label, account?.getOwnName()))
        // RESULT_OK tells the caller that a fee account was set before this activity closes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun isSecure(): Boolean = true

    override fun showActionbarUp(): Boolean = true

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean = true

    private val account: AccountBase?
        get() {
            val extras = intent.extras
            return extras?.getSerializable(DATA_FEE_ACCOUNT) as AccountBase?
        }

    companion object {

        private val TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT = MessageServiceFeeAccountActivity::class.java.name + "TAG_MESSAGE_SERVICE_FEE_ACCOUNT_FRAGMENT"

        private val DATA_FEE_ACCOUNT = MessageServiceFeeAccountActivity::class.java.name + ".DATA_FEE_ACCOUNT"

        @JvmStatic
        fun getLauncherIntent(context: Context, account: AccountBase?): Intent {
            val intent = Intent(context, MessageServiceFeeAccountActivity::class.java)
            // DATA_FEE_ACCOUNT is private, so the account is only found when the intent is built
            // here.
            intent.putExtra(DATA_FEE_ACCOUNT, account)

            return intent
        }
    }
}
