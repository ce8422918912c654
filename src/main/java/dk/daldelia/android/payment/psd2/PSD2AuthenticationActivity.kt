/*
 * Hosts the PSD2 authentication fragment and closes the flow when the fragment asks.
 * getLauncherIntent puts the SSN and a redirect URL into the intent as extras. onCreate passes the
 * SSN on to the fragment. onAppClose removes that fragment, logs the user out and opens the
 * redirect target if an app for it is installed. It then finishes every activity in the task
 * affinity.
 */
package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.payment.R

class PSD2AuthenticationActivity : AbstractTaskActivity(), AppCloseInterface {

    override fun getTitleId(): Int = R.string.payment_psd2_authentication_title

    override fun isSecure(): Boolean = true

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean = true

    override fun showActionbarUp(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After recreation the fragment manager restores the tagged fragment itself; it is added
        // only when none exists yet.
        if (supportFragmentManager.findFragmentByTag(Constants.TAG_AUTHENTICATION_FRAGMENT) == null) {
            // The SSN extra may be null, and it is passed to the fragment as it is.
            val fragment = PSD2AuthenticationFragment.newInstance(intent.getStringExtra(Constants.SSN))
            supportFragmentManager.beginTransaction().add(mainContentFrameResourceId, fragment, Constants.TAG_AUTHENTICATION_FRAGMENT).commit()
        }
    }

    override fun onAppClose() {
        supportFragmentManager.popBackStack()
        // The tagged fragment must exist here, because the !! throws if the lookup returns null.
        supportFragmentManager.beginTransaction().remove(supportFragmentManager.findFragmentByTag(Constants.TAG_AUTHENTICATION_FRAGMENT)!!).commit()

        // Clears the screen before logout and redirect, so no authentication UI stays visible
        // while the task is closing.
        setContentView(R.layout.psd2_empty)
        MobilebankApplication.getMobilbankApplication().logout()
        val redirectUrl = intent.getStringExtra(Constants.REDIRECT_URL)
        val redirectNavigator = RedirectNavigator(this)
        // The redirect is optional, and finishAffinity runs whether or not an app was opened.
        if (redirectNavigator.isAppInstalled(redirectUrl)) {
            redirectNavigator.openApp(redirectUrl)
        }
        // finish activity
        finishAffinity()
    }

    companion object {

        /**
         * Both extras may be null. The activity reads the SSN in onCreate and the redirect URL in
         * onAppClose.
         */
        @JvmStatic
        fun getLauncherIntent(context: Context, ssn: String?, redirectUrl: String?) =
            Intent(context, PSD2AuthenticationActivity::class.java).apply {
                putExtra(Constants.SSN, ssn)
                putExtra(Constants.REDIRECT_URL, redirectUrl)
            }
    }
}
