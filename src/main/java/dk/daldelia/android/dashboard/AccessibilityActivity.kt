/*
 * Hosts AccessibilityFragment and supplies the common menu items it shows, which depend on the
 * login state. When launched with the do-login extra it starts the login screen first. When login
 * returns, it chooses between opening settings, prompting for fingerprint login, or opening a
 * pending deep link. While logged in, pressing back logs out instead of leaving the screen.
 */
package dk.daldelia.android.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.accessibility.AccessibilityEvent

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.dashboard.model.AccessibilityMenuItem
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.model.login.LoginType
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.model.miscellanious.Overview
import dk.daldelia.android.model.miscellanious.WidgetAction
import dk.daldelia.android.model.miscellanious.WidgetActionLogout

class AccessibilityActivity : AbstractTaskActivity(), AccessibilityFragment.Callback {

	private var mFragment: AccessibilityFragment? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The extra defaults to false, so launching without getLauncherIntent never starts login.
		val doLogin = intent.getBooleanExtra(EXTRA_DO_LOGIN, false)
		if (doLogin && !MobilebankApplication.isLoggedIn()) {
			Log.d(TAG, "onCreate: doLogin")

			startActivityForResult(
					DashboardConfigurationProvider.dashboardConfiguration?.getLoginForResultIntent(
							this), REQ_CODE_LOGIN)

			// Clearing the extra on the activity's own intent keeps a recreated activity, for
			// example after rotation, from starting login a second time.
			intent.putExtra(EXTRA_DO_LOGIN, false)
		}

		val fm = supportFragmentManager
		// Reuses a fragment restored under TAG and only adds a new one when none exists, which
		// avoids stacking duplicates on recreation.
		mFragment = fm.findFragmentByTag(TAG) as AccessibilityFragment?
		Log.d(TAG, "AccessibilityFragment retrieved from FragmentManager: $mFragment")
		if (null == mFragment) {
			mFragment = AccessibilityFragment.newInstance()
			Log.d(TAG, "AccessibilityFragment created with newInstance(): $mFragment")
			fm.beginTransaction().add(mainContentFrameResourceId, mFragment!!, TAG).commit()
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)

		// Runs for any resultCode. Settings win first; the fingerprint prompt needs the config
		// flag plus a known login type other than BANKID_NO; otherwise a deep link opens when any
		// login type is set.
		if (REQ_CODE_LOGIN == requestCode) {
			// handle fingerprint login
			if (DashboardConfigurationProvider.dashboardConfiguration?.isOpenSettingsEnabled == true) {
				openSettings(null)
			} else if (DashboardConfigurationProvider.dashboardConfiguration?.isPromptEnableFingerprintLogin == true
					&& AbstractService.getSessionHandler().loginType != null && AbstractService.getSessionHandler().loginType != LoginType.BANKID_NO) {

				showConfirmationDialog(getString(R.string.firstLaunch_fingerprint_prompt_title),
						getString(R.string.firstLaunch_fingerprint_prompt_text),
						true,
						R.string.firstLaunch_fingerprint_prompt_positive_action,
						R.string.firstLaunch_fingerprint_prompt_negative_action,
						R.string.firstLaunch_fingerprint_prompt_neutral_action,
						REQ_DIALOGUE_FINGERPRINT_LOGIN)

				// Alert accessibility services to dialog
				val focusedView = currentFocus
				focusedView?.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)

			} else if (AbstractService.getSessionHandler().loginType != null) {
				MobilebankApplication.getMobilbankApplication().openDeepLinkIfAvailable()
			}
		}

	}

	/**
	 * A null setting opens settings without a target entry, while questionOk passes
	 * "SETTING_FINGERPRINT".
	 */
	private fun openSettings(setting: String?) {
		startActivityForResult(DashboardConfigurationProvider.dashboardConfiguration?.getSettingsIntent(this,
				setting), REQ_SETTINGS)
	}

	override fun onBackPressed() {
		if (MobilebankApplication.isLoggedIn()) {
			// The false argument is passed through unchanged; onLogoutRequestedWithRestart passes
			// true instead.
			logoutWithGetOverview(false)
		} else {
			super.onBackPressed()
		}
	}

	/**
	 * Both confirming and cancelling set the prompted flag, but only confirming goes on to open
	 * fingerprint settings.
	 */
	override fun questionOk(requestCode: Int) {
		super.questionOk(requestCode)
		if (REQ_DIALOGUE_FINGERPRINT_LOGIN == requestCode) {
			val dashboardConfiguration = DashboardConfigurationProvider.dashboardConfiguration
			dashboardConfiguration?.setFlagUserPromptedForFingerprintLoginOnFirstLaunch()
			openSettings("SETTING_FINGERPRINT")
		}
	}

	override fun questionCancelled(requestCode: Int) {
		super.questionCancelled(requestCode)
		if (REQ_DIALOGUE_FINGERPRINT_LOGIN == requestCode) {
			val dashboardConfiguration = DashboardConfigurationProvider.dashboardConfiguration
			dashboardConfiguration?.setFlagUserPromptedForFingerprintLoginOnFirstLaunch()
		}
	}

	override fun onLogoutRequestedWithRestart() {
		// The progress indicator is shown before the overview request starts.
		showProgressIndicator()
		logoutWorker.getOverview(true)
	}

	/**
	 * Built anew on each read. Logged out, it yields three items: the header, settings and login.
	 * Logged in, it yields four: the header, settings, change agreement and logout.
	 */
	override val commonMenuItems: List<AccessibilityMenuItem> get() {
		val menuItems: MutableList<AccessibilityMenuItem> = mutableListOf()
		val loggedIn = MobilebankApplication.isLoggedIn()

		menuItems.add(AccessibilityMenuItem(
				resources.getString(R.string.app_general_title)
		))

		menuItems.add(AccessibilityMenuItem(object : WidgetAction {
			override fun getlabel(): CharSequence {
				return resources.getString(R.string.settings_title)
			}

			override fun getAction(): Intent? {
				return DashboardConfigurationProvider.dashboardConfiguration?.getSettingsIntent(
						this@AccessibilityActivity, null)
			}

			// Every action here returns -1 for the overview count.
			override fun getOverviewCount(overview: Overview): Int {
				return -1
			}
		}))

		if (!loggedIn) {
			menuItems.add(AccessibilityMenuItem(object : WidgetAction {
				override fun getlabel(): CharSequence {
					return resources.getString(R.string.firstLaunch_login_action)
				}

				override fun getAction(): Intent? {
					return DashboardConfigurationProvider.dashboardConfiguration?.getLoginForResultIntent(
							this@AccessibilityActivity)
				}

				override fun getOverviewCount(overview: Overview): Int {
					return -1
				}

			}))
		} else {
			menuItems.add(AccessibilityMenuItem(object : WidgetAction {
				override fun getlabel(): CharSequence {
					return resources.getString(R.string.agreements_changeAgreement_label)
				}

				override fun getAction(): Intent? {
					return DashboardConfigurationProvider.dashboardConfiguration?.getSelectAgreementIntent(
							this@AccessibilityActivity, true)
				}

				override fun getOverviewCount(overview: Overview): Int {
					return -1
				}
			}))
			// Its action returns a null intent, and the WidgetActionLogout type is what marks this
			// item as the logout entry.
			menuItems.add(AccessibilityMenuItem(object : WidgetActionLogout {
				override fun getlabel(): CharSequence {
					return resources.getString(R.string.app_logout_action)
				}

				override fun getAction(): Intent? {
					return null
				}

				override fun getOverviewCount(overview: Overview): Int {
					return -1
				}
			}))
		}

		return menuItems;
	}

	override fun getTitleId(): Int {
		return 0
	}

	override fun isSecure(): Boolean {
		return false
	}

	override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
		return true
	}

	override fun showActionbarUp(): Boolean {
		return false
	}

	companion object {

		/**
		 * Key built from DashboardActivity's simple name, giving
		 * "DashboardActivity.EXTRA_DO_LOGIN".
		 */
		private val EXTRA_DO_LOGIN = DashboardActivity::class.java.simpleName + ".EXTRA_DO_LOGIN"
		private val TAG = AccessibilityActivity::class.java.name + ".TAG"
		/**
		 * These request codes tell apart the login result, the settings result and the fingerprint
		 * dialog answer.
		 */
		private const val REQ_CODE_LOGIN = 1876
		private const val REQ_SETTINGS = 1769
		private const val REQ_DIALOGUE_FINGERPRINT_LOGIN = 4567
		/**
		 * The doLogin value is stored as the extra that onCreate reads and then clears.
		 */
		@JvmStatic
		fun getLauncherIntent(context: Context?, doLogin: Boolean): Intent {
			val intent = Intent(context, AccessibilityActivity::class.java)
			intent.putExtra(EXTRA_DO_LOGIN, doLogin)
			return intent
		}
	}

}
