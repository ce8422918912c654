/*
 * Shows the details of one message service subscription. getLauncherIntent stores the subscription
 * as a serializable extra under the fragment's key. onCreate reads it back to build
 * MessageServiceDetailsFragment and to use the account name as subtitle. The fragment is added
 * only when none with the tag exists yet, so after recreation the restored fragment is kept
 * instead of a second one being stacked.
 */
package dk.daldelia.android.messageservice

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.messageservice.model.MessageServiceSubscription
import dk.daldelia.android.model.login.ServiceConfiguration

class MessageServiceDetailsActivity : AbstractTaskActivity() {

    override fun getTitleId(): Int {
        return R.string.notification_title
    }

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Finding the tagged fragment means the activity is being restored, and the fragment
        // manager has already re-attached it.
        if (getSupportFragmentManager().findFragmentByTag(TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT) as MessageServiceDetailsFragment? == null) {
            val messageServiceDetailsFragment = MessageServiceDetailsFragment.newInstance(getSubscription())
            getSupportFragmentManager().beginTransaction().add(mainContentFrameResourceId, messageServiceDetailsFragment, TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT).commit()
        }

        val subscription = getSubscription()
        // The subtitle is left unset when the extra or its account is null, which also happens
        // when the launcher intent was given a null subscription.
        subscription?.account?.name?.let { setSubtitle(it) }
    }

    /**
     * Returns null when the intent has no extras or no value under the key.
     */
    private fun getSubscription(): MessageServiceSubscription? {
        return getIntent().getExtras()?.getSerializable(MessageServiceDetailsFragment.DATA_MESSAGE_SERVICE_SUBSCRIPTION) as MessageServiceSubscription?
    }

    override fun isSecure(): Boolean {
        return false
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    companion object {
        private val TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT = MessageServiceDetailsActivity::class.java.name + ".TAG_MESSAGE_SERVICE_DETAILS_FRAGMENT"

        fun getLauncherIntent(context: Context?, messageServiceSubscription: MessageServiceSubscription?): Intent {
            val intent = Intent(context, MessageServiceDetailsActivity::class.java)
            // The key is shared with the fragment, so the activity and the fragment read the same
            // extra.
            intent.putExtra(MessageServiceDetailsFragment.DATA_MESSAGE_SERVICE_SUBSCRIPTION, messageServiceSubscription)
            return intent
        }
    }
}
