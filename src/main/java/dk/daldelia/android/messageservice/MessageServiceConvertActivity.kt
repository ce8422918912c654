/*
 * Shows the fragment for converting message service subscriptions and closes itself once that
 * fragment reports the subscriptions as updated. getLauncherIntent puts the list into the intent
 * extras. onCreate reads it back and hands it to MessageServiceConvertFragment.newInstance, which
 * keeps it in the fragment's arguments.
 */
package dk.daldelia.android.messageservice

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.annotation.StringRes

import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.login.ServiceConfiguration

class MessageServiceConvertActivity : AbstractSignActivity(), MessageServiceConvertFragment.Callback {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The fragment is added only on first creation, because on recreation the fragment manager
		// restores it with its arguments, and adding it again would place a second copy in the
		// frame.
		if (savedInstanceState == null) {
			supportFragmentManager.beginTransaction()
					.add(mainContentFrameResourceId, MessageServiceConvertFragment.newInstance(getConvertableSubscriptions()), TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT)
					.commit()
		}

		setSubtitle(getString(R.string.notification_convert_title_label))
	}

	@StringRes
	override fun getTitleId(): Int {
		return R.string.notification_title
	}

	private fun getConvertableSubscriptions(): ArrayList<MessageServiceSubscription>? {
		// With no extras or no entry under the key this yields null, and the fragment then shows
		// an empty list.
		return intent.extras?.getSerializable(DATA_CONVERTABLE_SUBSCRIPTIONS) as ArrayList<MessageServiceSubscription>?
	}

	/**
	 * The fragment calls this after a convert request, whether it succeeded or failed, so the
	 * screen closes in both cases.
	 */
	override fun subscriptionsUpdated() {
		finish()
	}

	override fun isSecure(): Boolean {
		return true
	}

	override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
		return true
	}

	override fun showActionbarUp(): Boolean {
		return true
	}

	companion object {
		/**
		 * Prefixing the key with the class name keeps it apart from other extras that share the
		 * intent.
		 */
		private val TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT = MessageServiceConvertActivity::class.java.name + "TAG_MESSAGE_SERVICE_CONVERT_FRAGMENT"
		private val DATA_CONVERTABLE_SUBSCRIPTIONS = MessageServiceConvertActivity::class.java.name + "DATA_CONVERTABLE_SUBSCRIPTIONS"

		@JvmStatic
		fun getLauncherIntent(context: Context?, convertableSubscriptions: ArrayList<MessageServiceSubscription>?): Intent {
			val intent = Intent(context, MessageServiceConvertActivity::class.java)
			intent.putExtra(DATA_CONVERTABLE_SUBSCRIPTIONS, convertableSubscriptions)
			return intent
		}
	}
}
