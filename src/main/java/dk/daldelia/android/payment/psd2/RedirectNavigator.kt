package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * The redirect value is the deep link's redirectUrl (an URL/URI of the calling app), not a package
 * name: it is opened with ACTION_VIEW.
 */
class RedirectNavigator(private val context: Context) {

    fun openApp(redirectUrl: String?) {
        // A null URL finds no activity, so nothing is started.
        viewIntent(redirectUrl)?.run {
            // NEW_TASK is needed when the context is not an Activity; CLEAR_TASK makes the target
            // app start fresh.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(this)
        }
    }

    fun isAppInstalled(redirectUrl: String?): Boolean =
        viewIntent(redirectUrl)?.resolveActivity(context.packageManager) != null

    private fun viewIntent(redirectUrl: String?): Intent? =
        if (redirectUrl.isNullOrEmpty()) null else Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl))
}
