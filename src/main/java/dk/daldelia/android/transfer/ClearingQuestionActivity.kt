/*
 * Asks the user to pick a clearing type for a transfer after a shared-payment API exception.
 * Callers start it with getLauncherIntent, which carries the exception type. onCreate hands that
 * type to ClearingQuestionFragment. The fragment's ClearingSet callback records the choice and
 * finishes, and finish returns it to the caller under CLEARING_TYPE.
 */
package dk.daldelia.android.transfer

import android.content.Context
import android.content.Intent
import android.os.Bundle

import dk.daldelia.android.AbstractTaskActivity
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.sharedpayment.SharedPaymentApiExceptionWrapper
import dk.daldelia.android.sharedpayment.model.ClearingChoice

class ClearingQuestionActivity : AbstractTaskActivity(), ClearingQuestionFragment.Callback {
    /**
     * Stays null until ClearingSet runs; finish uses it to choose the result code.
     */
    private var transferType: ClearingChoice? = null
    override fun isSecure(): Boolean = true
    override fun getTitleId(): Int = R.string.transfer_straksclearing_select_label

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return configuration.isTransfer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Expects DATA_STATUS to be set, as getLauncherIntent does.
        val status = intent.getSerializableExtra(DATA_STATUS) as SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // the existing one, so no duplicate is added.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(mainContentFrameResourceId, ClearingQuestionFragment.newInstance(status)).commit()
        }
    }

    override fun showActionbarUp(): Boolean {
        return false
    }

    /**
     * The result is set inside finish, so it is in place however the activity closes. A chosen
     * type is returned with RESULT_OK; with no choice it is RESULT_CANCELED.
     */
    override fun finish() {
        if (this.transferType != null) {
            val intent = Intent()
            intent.putExtra(CLEARING_TYPE, this.transferType)
            this.setResult(RESULT_OK, intent)
        } else {
            this.setResult(RESULT_CANCELED)
        }

        super.finish()
    }

    override fun ClearingSet(type: ClearingChoice) {
        // Stored before finish, so finish returns RESULT_OK with this choice.
        this.transferType = type
        this.finish()
    }

    companion object {
        /**
         * Keys are prefixed with the class name, so they don't clash with other extras.
         */
        private val DATA_STATUS = ClearingQuestionActivity::class.java.name + ".DATA_STATUS"
        /**
         * Public so the launching screen can read the chosen type from the result intent.
         */
        val CLEARING_TYPE = ClearingQuestionActivity::class.java.name + ".CLEARING_TYPE"

        fun getLauncherIntent(context: Context?, apiExceptionType: SharedPaymentApiExceptionWrapper.SharedPaymentExceptionType?): Intent {
            val intent = Intent(context, ClearingQuestionActivity::class.java)
            intent.putExtra(DATA_STATUS, apiExceptionType)
            return intent
        }
    }
}
