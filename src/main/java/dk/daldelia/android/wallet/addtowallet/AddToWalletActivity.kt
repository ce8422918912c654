/*
 * Hosts the add-to-wallet screen, a secure activity with an up button that reports every
 * configuration as available and places a single AddToWalletFragment in its main content frame.
 * Activity results are dispatched by request code from Constants. Each handled result ends in a
 * log line and a long toast. Token selection, token deletion and successful push tokenization also
 * reset the WalletService card cache. Request codes outside those four get only the superclass
 * handling.
 */
package dk.daldelia.android.wallet.addtowallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import dk.daldelia.android.AbstractSignActivity
import dk.daldelia.android.DefaultToast
import dk.daldelia.android.model.login.ServiceConfiguration
import dk.daldelia.android.wallet.R
import dk.daldelia.android.wallet.googlepay.Constants
import dk.daldelia.android.wallet.service.WalletService
import org.koin.androidx.viewmodel.ext.android.viewModel

class AddToWalletActivity : AbstractSignActivity(), AddToWalletFragment.AddToWalletFragmentListener {

    private val addToWalletViewModel: AddToWalletViewModel by viewModel()

    override fun isSecure(): Boolean = true

    override fun isServiceAvailable(configuration: ServiceConfiguration): Boolean {
        return true
    }

    override fun getTitleId(): Int {
        return R.string.wallet_addcard_action
    }

    override fun showActionbarUp(): Boolean {
        return true
    }

    public override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // Main fragment
        val fm = supportFragmentManager
        // The fragment manager restores its fragments after recreation, so adding only when no
        // fragment carries the tag keeps exactly one AddToWalletFragment after a rotation or
        // process restore.
        if (fm.findFragmentByTag(TAG_ADD_TO_WALLET_FRAGMENT) == null) {
            fm.beginTransaction()
                .add(
                    mainContentFrameResourceId,
                    AddToWalletFragment.newInstance(),
                    TAG_ADD_TO_WALLET_FRAGMENT
                )
                .commit()
        }
    }

    /**
     * Listener callback that closes this activity.
     */
    override fun finishActivity() {
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            Constants.REQUEST_CODE_PUSH_TOKENIZE -> {
                handlePushTokenize(resultCode)
            }
            // Both cases reset the card cache whatever the result code, so a cancelled select or
            // delete still clears it.
            Constants.REQUEST_CODE_SELECT_TOKEN, Constants.REQUEST_CODE_DELETE_TOKEN -> {
                handleToken()
            }
            Constants.REQUEST_CREATE_WALLET -> {
                handleCreateWallet(resultCode)
            }
        }
    }

    private fun handleToken() {
        // Reset virtual card cache on all cards
        WalletService.resetCards()
    }

    /**
     * Any result other than RESULT_OK, including RESULT_CANCELED, is reported as a failure.
     */
    private fun handleCreateWallet(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d(TAG, "create wallet success")
                DefaultToast.showLongToast("Wallet created")
            }
            else -> {
                Log.d(TAG, "create wallet failed")
                DefaultToast.showLongToast("Wallet not created")
            }
        }
    }

    /**
     * RESULT_OK resets the card cache before the success toast, as select and delete results do,
     * while RESULT_CANCELED and every other code only inform the user.
     */
    private fun handlePushTokenize(resultCode: Int) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                Log.d(TAG, "provisioning successful")
                handleToken()
                DefaultToast.showLongToast(R.string.wallet_googlepay_card_added_label)
            }
            Activity.RESULT_CANCELED -> {
                Log.d(TAG, "cancelled")
                DefaultToast.showLongToast(R.string.wallet_googlepay_enrollment_cancelled_label)
            }
            else -> {
                Log.d(TAG, "provisioning failed")
                DefaultToast.showLongToast(R.string.wallet_googlepay_other_error)
            }
        }
    }

    companion object {
        private val TAG = AddToWalletActivity::class.java.simpleName
        /**
         * Prefixed with the fully qualified class name, giving a fragment tag that is unlikely to
         * clash with tags built from other classes.
         */
        private val TAG_ADD_TO_WALLET_FRAGMENT =
            AddToWalletActivity::class.java.name + "TAG_ADD_TO_WALLET_FRAGMENT"

        /**
         * JvmStatic lets Java callers write AddToWalletActivity.getLauncherIntent(context) without
         * going through Companion; the intent carries no extras.
         */
        @JvmStatic
        fun getLauncherIntent(context: Context): Intent {
            return Intent(context, AddToWalletActivity::class.java)
        }
    }
}
