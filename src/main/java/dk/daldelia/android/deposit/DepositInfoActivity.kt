/*
 * Shows general information for one deposit passed in through the launcher intent and uses the
 * deposit's label as the activity title. The fragment is added only when no fragment with its tag
 * exists yet. That way a recreated activity keeps the one restored by the fragment manager instead
 * of stacking a second copy. The screen is available only when the service configuration has
 * custody enabled, and it is marked secure.
 */
package dk.daldelia.android.deposit

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.deposit.model.DepositContentContainer
import dk.daldelia.android.model.login.ServiceConfiguration

/**
 * Hosts the general information fragment for a deposit.
 */
class DepositInfoActivity : AbstractTaskActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the extra is missing or null, so the activity needs a deposit stored
        // by getLauncherIntent.
        val depositContentContainer = intent.getSerializableExtra(DATA_DEPOSIT) as DepositContentContainer
        title = depositContentContainer.label
        val fm = supportFragmentManager
        if (fm.findFragmentByTag(DepositInfoFragment::class.java.name) == null) {
            fm.beginTransaction().add(
                mainContentFrameResourceId,
                DepositInfoFragment.newInstance(depositContentContainer),
                DepositInfoFragment::class.java.getName()
            ).commit()
        }
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isCustody
    }

    /**
     * No title resource is used; the title comes from the deposit label in onCreate.
     */
    override fun getTitleId(): Int = 0

    override fun isSecure(): Boolean {
        return true
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    companion object {
        private const val DATA_DEPOSIT = "DATA_DEPOSIT"

        @JvmStatic
        fun getLauncherIntent(context: Context?, deposit: DepositContentContainer?):Intent {
            return Intent(context, DepositInfoActivity::class.java).apply {
                putExtra(DATA_DEPOSIT, deposit)
            }
        }
    }
}
