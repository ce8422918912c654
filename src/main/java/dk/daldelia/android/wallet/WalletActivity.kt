/*
 * An activity that hosts WalletFragment in the main content frame. It marks itself secure and
 * always available, and shows the action bar up button. Other code, such as the credit card
 * widget's action, starts it through getLauncherIntent.
 */
package dk.daldelia.android.wallet

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.wallet.blockcard.BlockCardOfflineActivity

class WalletActivity : AbstractTaskActivity() {


    override fun getTitleId(): Int {
        return R.string.cardOverview_title
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun isSecure(): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fragmentManager = supportFragmentManager
        // After the activity is recreated, the fragment manager has already restored the fragment
        // under this tag. Looking it up first stops a second WalletFragment from being added.
        val fragment: WalletFragment? = fragmentManager.findFragmentByTag(TAG) as WalletFragment?
        if (fragment == null) {
            val walletFragment = WalletFragment.newInstance()
            fragmentManager.beginTransaction()
                    .add(mainContentFrameResourceId, walletFragment, TAG)
                    .commit()

        }
    }

    companion object {
        /**
         * The tag is the key for finding the hosted fragment again in onCreate.
         */
        private val TAG = BlockCardOfflineActivity::class.java.name + ".TAG"

        @JvmStatic
        fun getLauncherIntent(context: Context): Intent {
            return Intent(context, WalletActivity::class.java)
        }
    }
}
