/*
 * Drives the Google Pay wallet through a TapAndPayClient created for the given activity and turns
 * asynchronous TapAndPay tasks into GooglePayWalletManagerListener callbacks. Construction creates
 * the client, registers a data-change observer and logs the environment. getActiveWalletId starts
 * a chain: it saves the wallet id to preferences, then fetches and saves the stable hardware id,
 * and only then does onActiveWallet fire. Failures map to onNoActiveWallet, onApiUnavailable or
 * onWalletError. The push-tokenize, select, delete and create-wallet calls start flows on the
 * activity with request codes from Constants, and this class never sees their outcome.
 */
package dk.daldelia.android.wallet.googlepay

import android.util.Log
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.tapandpay.TapAndPay
import com.google.android.gms.tapandpay.TapAndPayClient
import com.google.android.gms.tapandpay.TapAndPayStatusCodes
import com.google.android.gms.tapandpay.issuer.PushTokenizeRequest
import com.google.android.gms.tapandpay.issuer.UserAddress
import com.google.android.gms.tasks.Task
import dk.daldelia.android.PreferenceUtils
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse

/**
 * Implements OnConnectionFailedListener only to forward connection failures to the listener; the
 * listener and the activity are held for the whole life of the instance.
 */
class GooglePayWalletManager(private val googlePayWalletManagerListener: GooglePayWalletManagerListener,
    private val fragmentActivity: FragmentActivity)
    : GoogleApiClient.OnConnectionFailedListener {

    companion object {

        private val TAG = GooglePayWalletManager::class.java.simpleName

    }

    /**
     * The init block assigns this, so it is set before any method of an instance can be called.
     */
    private lateinit var tapAndPayClient: TapAndPayClient

    init {
        initGoogleApiClientAndApi()
    }

    private fun initGoogleApiClientAndApi() {
        tapAndPayClient = TapAndPay.getClient(fragmentActivity)
        // The observer carries no details of what changed, so a listener that wants the current
        // state has to query again, for example with getCardTokenStatus.
        val dataObserver = TapAndPay.DataChangedListener {
            Log.d(TAG, "onDataChanged()")
            googlePayWalletManagerListener.onWalletDataChanged()
        }
        tapAndPayClient.registerDataChangedListener(dataObserver)

        logCurrentEnvironment()
    }

    /**
     * @param opaquePaymentCard - Encrypted card data; an empty payload is sent when null
     */
    fun initPushProvisioning(opaquePaymentCard: ByteArray?, cardNetwork: Int, tokenServiceProvider: Int,
                             displayName: String, lastDigits: String, userAddress: UserAddress) {
        // Card network and provider pass through unchanged, so a 0 from GooglePayVendorMapper
        // reaches TapAndPay as is.
        val request = PushTokenizeRequest.Builder()
            .setOpaquePaymentCard(opaquePaymentCard ?: "".toByteArray())
            .setNetwork(cardNetwork)
            .setTokenServiceProvider(tokenServiceProvider)
            .setDisplayName(displayName)
            .setLastDigits(lastDigits)
            .setUserAddress(userAddress)
            .build()

        // Only the length of the payload, decoded as a string, is logged, and a null payload logs
        // as 0 chars.
        logPushProvisioning(cardNetwork, tokenServiceProvider, displayName, lastDigits, userAddress, String(opaquePaymentCard ?: ByteArray(0)))
        // Opens the TapAndPay UI on the activity; the result goes to that activity's result
        // handling, tagged with REQUEST_CODE_PUSH_TOKENIZE, and not to this class.
        tapAndPayClient.pushTokenize(fragmentActivity, request,
            Constants.REQUEST_CODE_PUSH_TOKENIZE)
    }

    private fun logPushProvisioning(cardNetwork: Int, tokenServiceProvider: Int, displayName: String, lastDigits: String,
                userAddress: UserAddress, byteToString: String) {
        Log.d(TAG,
            "Calling pushTokenize with these params: " +
                "\nopc: [redacted, " + byteToString.length + " chars]" +
                "\ncardNetwork: " + cardNetwork +
                "\ntokenServiceProvider: " + tokenServiceProvider +
                "\ndisplayName: " + displayName  +
                "\nlastFourDigits: " + lastDigits +
                "\nuserAddress-companyName: " + userAddress.companyName +
                "\nuserAddress-name: " + userAddress.name +
                "\nuserAddress-address1: " + userAddress.address1 +
                "\nuserAddress-address2: " + userAddress.address2 +
                "\nuserAddress-address3: " + userAddress.address3 +
                "\nuserAddress-address4: " + userAddress.address4 +
                "\nuserAddress-address5: " + userAddress.address5 +
                "\nuserAddress-postalCode: " + userAddress.postalCode +
                "\nuserAddress-administrativeArea: " + userAddress.administrativeArea +
                "\nuserAddress-locality: " + userAddress.locality +
                "\nuserAddress-country: " + userAddress.countryCode
        )
    }

    /**
     * Returns nothing directly; the outcome arrives later through one listener callback:
     * onActiveWallet, onNoActiveWallet, onApiUnavailable or onWalletError.
     */
    fun getActiveWalletId() {
        //Check if there is an active wallet id
        tapAndPayClient.activeWalletId
            .addOnCompleteListener { potentialWalletId ->
                if(potentialWalletId.isSuccessful) {
                    onActiveWalletIdSuccess(potentialWalletId.result)
                } else {
                    onActiveWalletIdError(potentialWalletId)
                }
            }
    }

    private fun onActiveWalletIdSuccess(activeWalletId: String) {
        Log.d(TAG, "Wallet ID: $activeWalletId")
        // The wallet id is stored before the hardware id lookup, so it stays saved even when that
        // lookup fails and onWalletError is reported.
        PreferenceUtils.editPreferences { it.putString(PreferenceUtils.PreferenceKeys.walletId.name, activeWalletId) }

        //Find the stable hardwareId
        getStableHardwareId(activeWalletId)
    }


    private fun onActiveWalletIdError(potentialWalletId: Task<String>) {
        val exception = potentialWalletId.exception as ApiException
        Log.d(TAG, exception.statusCode.toString() + "")
        // Two TapAndPay status codes get their own callbacks; any other code has its message
        // logged and is reported as onWalletError.
        when (exception.statusCode) {
            TapAndPayStatusCodes.TAP_AND_PAY_NO_ACTIVE_WALLET -> {
                Log.d(TAG, "There is no active wallet available")
                googlePayWalletManagerListener.onNoActiveWallet()
            }
            TapAndPayStatusCodes.TAP_AND_PAY_UNAVAILABLE -> {
                Log.d(TAG, "The Tap and Pay API is unavailable. Please check if package name has been whitelisted by Google")
                Log.d(TAG, "Package name: " + fragmentActivity.applicationContext.packageName)
                googlePayWalletManagerListener.onApiUnavailable()
            }
            else -> {
                Log.d(TAG, "Error getting active wallet id: " + exception.statusMessage)
                googlePayWalletManagerListener.onWalletError()
            }
        }
    }

    /**
     * On failure onActiveWallet never fires; the listener gets onWalletError instead.
     */
    private fun getStableHardwareId(activeWalletId: String) {
        tapAndPayClient.stableHardwareId
            .addOnCompleteListener { stableHardwareIdTask ->
                if(stableHardwareIdTask.isSuccessful) {
                    val stableHardwareId = stableHardwareIdTask.result
                    Log.d(TAG, "Stable hardwareId: $stableHardwareId")
                    // The id is saved before the callback, so a listener that reads preferences
                    // inside onActiveWallet already sees both ids.
                    PreferenceUtils.editPreferences { it.putString(PreferenceUtils.PreferenceKeys.stableDeviceHardwareId.name, stableHardwareId) }

                    googlePayWalletManagerListener.onActiveWallet(activeWalletId, stableHardwareId)
                } else {
                    Log.d(TAG, "Could not get stable hardwareId")
                    googlePayWalletManagerListener.onWalletError()
                }
            }
    }

    /**
     * Reports through onTokenStatus with the same tokenReferenceId that was passed in, so a
     * listener can match answers when it checks several cards.
     */
    fun getCardTokenStatus(tokenReferenceId: String, tokenServiceProvider: Int) {
        Log.d(TAG, "getCardTokenStatus: $tokenReferenceId - $tokenServiceProvider")

        tapAndPayClient.getTokenStatus(tokenServiceProvider, tokenReferenceId)
            .addOnCompleteListener { getTokenStatusTask ->
                if(getTokenStatusTask.isSuccessful) {
                    //Keep the state, so we can check if the card is in the wallet
                    val cardTokenState = getTokenStatusTask.result?.tokenState ?: TapAndPay.TOKEN_STATE_UNTOKENIZED
                    // A successful task with a null result counts as an untokenized card that is
                    // not the default.
                    val isSelected = getTokenStatusTask.result?.isSelected ?: false

                    googlePayWalletManagerListener.onTokenStatus(tokenReferenceId, cardTokenState, isSelected)

                } else {
                    //There is no active token matching input parameters or card token id is deleted || card not in wallet
                    Log.d(TAG, "Could not get token status, or card not found")
                    // Failure is not sent as an error callback; it becomes state 99 from Constants
                    // with isDefaultCardInWallet false, which callers can test for.
                    googlePayWalletManagerListener.onTokenStatus(tokenReferenceId,
                        Constants.CARD_TOKEN_STATUS_NOT_FOUND, false)
                }
            }
    }

    fun setDefaultCardInWallet(tokenReferenceId: String?, tokenServiceProvider: Int) {
        // A null token id is sent as an empty string rather than skipped; the select dialog runs
        // on the activity tagged with REQUEST_CODE_SELECT_TOKEN.
        tapAndPayClient.requestSelectToken(fragmentActivity, tokenReferenceId ?: "", tokenServiceProvider, Constants.REQUEST_CODE_SELECT_TOKEN)
    }

    fun deleteCardTokenFromWallet(tokenReferenceId: String?, tokenServiceProvider: Int) {
        // Handles null the same way as setDefaultCardInWallet; the delete flow's result is tagged
        // with REQUEST_CODE_DELETE_TOKEN.
        tapAndPayClient.requestDeleteToken(fragmentActivity, tokenReferenceId ?: "", tokenServiceProvider, Constants.REQUEST_CODE_DELETE_TOKEN)
    }

    fun createWallet() {
        // Starts the wallet-creation flow on the activity, tagged with REQUEST_CREATE_WALLET;
        // nothing here queries the wallet id again afterwards.
        tapAndPayClient.createWallet(fragmentActivity, Constants.REQUEST_CREATE_WALLET)
    }

    /**
     * Checks each field only for null, so empty strings pass, while a response missing any one
     * field, such as displayName, returns false.
     */
    fun isGoogleTokenizationValid(googleTokenizationResponse: GoogleTokenizationResponse?): Boolean {
        return (googleTokenizationResponse != null && googleTokenizationResponse.opc != null
            && googleTokenizationResponse.cardId != null
            && googleTokenizationResponse.cardNetwork != null
            && googleTokenizationResponse.tokenServiceProvider != null
            && googleTokenizationResponse.lastDigits != null
            && googleTokenizationResponse.userAddress != null
            && googleTokenizationResponse.displayName != null)
    }

    private fun logCurrentEnvironment() {
        // Runs once at construction and only logs; its result never reaches the listener.
        tapAndPayClient.environment.addOnCompleteListener { task ->
            if(task.isSuccessful) {
                Log.d(TAG, "Environment: ${task.result}")
            } else {
                Log.d(TAG, "Could not get environment status")
            }
        }
    }

    /**
     * Forwards the failure without retrying, and this is the only path to
     * onGoogleApiClientConnectionFailure in this class.
     */
    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        Log.d(TAG, "Wallet onConnectionFailed - " + connectionResult.errorMessage)
        googlePayWalletManagerListener.onGoogleApiClientConnectionFailure()
    }
}
