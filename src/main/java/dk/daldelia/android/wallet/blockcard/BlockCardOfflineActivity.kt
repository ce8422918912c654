/*
 * Shows BlockCardOfflineFragment in the main content frame, under the block-card title and with an
 * up arrow in the action bar. It reports itself as not secure, and as available for any
 * ServiceConfiguration. Callers start it through getLauncherIntent. onCreate reuses any fragment
 * the fragment manager already holds under TAG, so a recreated activity does not stack a second
 * copy.
 */
package dk.daldelia.android.wallet.blockcard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.wallet.R

class BlockCardOfflineActivity : AbstractTaskActivity() {
    private var blockCardOfflineFragment: BlockCardOfflineFragment? = null

    override fun getTitleId(): Int {
        return R.string.blockCard_title
    }

    override fun isSecure(): Boolean {
        return false
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager has already restored the earlier fragment, which
        // is found here by TAG. The cast yields null when nothing is held under that tag.
        blockCardOfflineFragment = fragmentManager.findFragmentByTag(TAG) as BlockCardOfflineFragment?
        if (blockCardOfflineFragment == null) {
            blockCardOfflineFragment = BlockCardOfflineFragment.newInstance()
        }
        // Only a newly created fragment is added here; one found by tag is already added.
        if (blockCardOfflineFragment?.isAdded == false) {
            fragmentManager.beginTransaction()
                    .add(mainContentFrameResourceId, blockCardOfflineFragment as Fragment, TAG)
                    .commit()
        }
    }

    companion object {
        /**
         * Built from the class name, so it stays distinct from tags built the same way by other
         * classes.
         */
        private val TAG = BlockCardOfflineActivity::class.java.name + ".TAG"

        /**
         * An explicit intent with no extras, because the activity reads no input.
         */
        fun getLauncherIntent(context: Context): Intent {
            return Intent(context, BlockCardOfflineActivity::class.java)
        }
    }
}
