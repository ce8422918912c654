/*
 * Central custody screen that hosts DepositsFragment and opens DepositContentActivity when the
 * fragment reports a selected deposit. On first creation it builds the fragment from a deposit
 * list in the intent extras when one was supplied, and otherwise without data. On recreation it
 * finds the existing fragment by tag and adds nothing. The screen is available only when custody
 * is enabled in the service configuration.
 */
package dk.daldelia.android.deposit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.deposit.model.DepositListItem
import dk.daldelia.android.model.login.ServiceConfiguration
import java.util.Arrays

/**
 * Mobile Banking custody central activity.
 */
class DepositsActivity : AbstractTaskActivity(), DepositsFragment.Callback {
    private var depositsFragment: DepositsFragment? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fm = supportFragmentManager
        // Finding the fragment by tag avoids adding a duplicate after the fragment manager has
        // restored the earlier one.
        depositsFragment = fm.findFragmentByTag(TAG_DEPOSIT_FRAGMENT) as DepositsFragment?
        if (depositsFragment == null) {
            var list: ArrayList<DepositListItem>? = null
            if (intent.extras != null) {
                // This stays null when the intent came from the no-argument launcher, which leads
                // to the empty newInstance below.
                list = intent.extras!!.getSerializable(DATA_DEPOSITLIST) as ArrayList<DepositListItem>?
            }
            depositsFragment = if (list != null) {
                DepositsFragment.newInstance(list)
            } else {
                DepositsFragment.newInstance()
            }
            val ft = fm.beginTransaction()
            ft.add(mainContentFrameResourceId, depositsFragment!!, TAG_DEPOSIT_FRAGMENT).commit()
        }
    }

    override fun getTitleId(): Int = R.string.custody_title

    override fun onDepositSelected(deposits: ArrayList<DepositListItem>?, selectedDepositIndex: Int) {
        var deposits: ArrayList<DepositListItem>? = deposits
        // A null list is replaced by an empty one so the content launcher always receives a list.
        // The index is passed on unchanged.
        if (deposits == null) {
            deposits = ArrayList()
        }
        startActivity(
            DepositContentActivity.getLauncherIntent(
                this,
                deposits,
                selectedDepositIndex
            )
        )
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isCustody
    }

    override fun isSecure(): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    companion object {
        /**
         * Class-name prefixes keep these keys distinct from other extras and fragment tags.
         */
        private val DATA_DEPOSITLIST = DepositsActivity::class.java.getName() + "DATA_DEPOSITLIST"
        private val TAG_DEPOSIT_FRAGMENT = DepositsActivity::class.java.getName() + "TAG_DEPOSIT_FRAGMENT"

        /**
         * The array is copied into an ArrayList because onCreate reads the extra back as a
         * serializable ArrayList.
         */
        fun getLauncherIntent(
            context: Context?,
            depositList: Array<DepositListItem>,
        ): Intent {
            return Intent(context, DepositsActivity::class.java).apply {
                putExtra(
                    DATA_DEPOSITLIST, ArrayList(
                        Arrays.asList(*depositList)
                    )
                )
            }
        }

        /**
         * Starts without a list, so onCreate creates the fragment with its no-argument
         * newInstance.
         */
        fun getLauncherIntent(context: Context?): Intent {
            return Intent(context, DepositsActivity::class.java)
        }
    }
}
