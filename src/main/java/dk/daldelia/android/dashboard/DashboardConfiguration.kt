/*
 * Contract for what the dashboard needs from the app: intents for account movements, login,
 * agreement selection and settings, the fingerprint prompt flag, widget lookup, and the current
 * domain state and user identifier.
 */
package dk.daldelia.android.dashboard

import android.content.Context
import android.content.Intent

import dk.daldelia.android.dashboard.model.DomainWidget
import dk.daldelia.android.dashboard.service.DashboardDomainState
import dk.daldelia.android.widget.AbstractWidget

interface DashboardConfiguration {
    fun getAccountMovementIntent(context: Context?, accountId: String?): Intent?
    fun getLoginForResultIntent(context: Context?): Intent?
    val isPromptEnableFingerprintLogin: Boolean
    fun setFlagUserPromptedForFingerprintLoginOnFirstLaunch()
    fun getSelectAgreementIntent(context: Context?, agreementChangedAfterLogon: Boolean): Intent?
    fun getSettingsIntent(context: Context?, setting: String?): Intent
    val isOpenSettingsEnabled: Boolean
    /**
     * Turns a domain widget entry into a concrete widget. AccessibilityFragment treats a null
     * result as a widget to leave out.
     */
    fun getWidget(domainWidget: DomainWidget?): AbstractWidget?
    val dashboardDomainState: DashboardDomainState
    val userAndAgreementIdentifier: String
}
