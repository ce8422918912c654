/*
 * Hosts the PSD2 payment fragment and closes the flow when the fragment asks. getLauncherIntent
 * puts a payment id and a redirect URL into the intent as extras. onCreate passes the payment id
 * to the fragment. onAppClose removes the fragment, logs the user out and opens the redirect
 * target if an app for it is installed. It then finishes every activity in the task affinity.
 */
package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.payment.R

class PSD2PaymentActivity : AbstractSignActivity(), AppCloseInterface {

    override fun getTitleId(): Int = R.string.payment_psd2_title

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean = true

    override fun showActionbarUp(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // After recreation the fragment manager restores the tagged fragment itself; it is added
        // only when none exists yet.
        if (supportFragmentManager.findFragmentByTag(Constants.TAG_PAYMENT_FRAGMENT) == null) {
            // The payment id extra may be null, and it is passed to the fragment as it is.
            val fragment = PSD2PaymentFragment.newInstance(intent.getStringExtra(Constants.DATA_PAYMENT))
            supportFragmentManager.beginTransaction().add(mainContentFrameResourceId, fragment, Constants.TAG_PAYMENT_FRAGMENT).commit()
        }
    }

    override fun onAppClose() {
        // The cast throws if a fragment of another class carries this tag. A missing fragment
        // gives null, and the !! below then throws.
        val psd2PaymentFragment: PSD2PaymentFragment? =
            supportFragmentManager.findFragmentByTag(Constants.TAG_PAYMENT_FRAGMENT) as PSD2PaymentFragment?
        supportFragmentManager.popBackStack()
        supportFragmentManager.beginTransaction().remove(psd2PaymentFragment!!).commit()

        // Clears the screen before logout and redirect, so no payment UI stays visible while the
        // task is closing.
        setContentView(R.layout.psd2_empty)
        MobilebankApplication.getMobilbankApplication().logout()
        val redirectUrl = intent.getStringExtra(Constants.REDIRECT_URL)
        val redirectNavigator = RedirectNavigator(this)
        if (redirectNavigator.isAppInstalled(redirectUrl)) {
            redirectNavigator.openApp(redirectUrl)
        }

        // Runs whether or not the redirect app was opened, and ends every activity in this task
        // affinity.
        finishAffinity()
    }

    companion object {

        @JvmStatic
        fun getLauncherIntent(context: Context, paymentId: String?, redirectUrl: String?): Intent {

            return Intent(context, PSD2PaymentActivity::class.java).apply {
                // The payment id is stored under the DATA_PAYMENT key that onCreate reads.
                putExtra(Constants.DATA_PAYMENT, paymentId)
                putExtra(Constants.REDIRECT_URL, redirectUrl)
            }
        }
    }
}
