package dk.daldelia.android.payment.psd2

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager

class RedirectNavigator(private val context: Context) {

    fun openApp(packageName: String?) {
        // A null name becomes an empty string, which finds no launch intent, so nothing is
        // started.
        context.packageManager.getLaunchIntentForPackage(packageName ?: "")?.run {
            addCategory(Intent.CATEGORY_LAUNCHER)
            // NEW_TASK is needed when the context is not an Activity; CLEAR_TASK makes the target
            // app start fresh.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            context.startActivity(this)
        }
    }

    fun isAppInstalled(packageName: String?): Boolean {
        val packageManager = context.packageManager
        return try {
            packageManager.getPackageInfo(packageName ?: "", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }
}
