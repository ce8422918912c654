/*
 * Assembles the data for pushing a card into Google Pay and keeps no state between calls.
 * buildTokenizationRequest packs the chosen card id, the enrollable's product type and provider,
 * the device's first non-loopback IPv4 address and its most recent known location into a
 * GoogleTokenizationRequest. provisionCardToGoogleWallet takes a GoogleTokenizationResponse, maps
 * its network, provider and address into the Tap and Pay issuer types, and hands them to
 * GooglePayWalletManager.
 */
package dk.daldelia.android.wallet.addtowallet

import android.location.Location
import android.location.LocationManager
import android.util.Log
import androidx.lifecycle.ViewModel
import com.google.android.gms.tapandpay.issuer.UserAddress
import dk.daldelia.android.wallet.googlepay.GooglePayVendorMapper
import dk.daldelia.android.wallet.googlepay.GooglePayWalletManager
import dk.daldelia.android.wallet.model.Card
import dk.daldelia.android.wallet.model.GoogleTokenizationRequest
import dk.daldelia.android.wallet.model.GoogleTokenizationResponse
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

class AddToWalletViewModel : ViewModel() {

    fun buildTokenizationRequest (item: AddToWalletItem, locationManager: LocationManager, googlePayActiveWalletId: String?, googlePayStableHardwareId: String?): GoogleTokenizationRequest {
        // Destructuring takes component1 and component2 of the enrollable, so the order of its
        // first two properties decides which value becomes productType and which becomes
        // tokenServiceProvider.
        val (productType, tokenServiceProvider) = item.walletEnrollable

        return GoogleTokenizationRequest(
            item.card.id,
            productType,
            tokenServiceProvider,
            getLocalIpAddress(),
            getLastBestLocation(locationManager),
            googlePayActiveWalletId,
            googlePayStableHardwareId
        )
    }

    //region Tokenization and wallet integration
    fun getCardIdByTokenReferenceId(tokenReferenceId: String?, cards: Array<Card>?): String? {
        // mapNotNull drops cards without a hit, and firstOrNull then picks the first remaining id,
        // so the result follows array order; a null array or no hit gives null.
        return cards?.mapNotNull { card ->
            card.virtualCards?.find { card.tokenReferenceId == tokenReferenceId }?.run { card.id }
        }?.firstOrNull()
    }

    fun provisionCardToGoogleWallet(tokenizationInput: GoogleTokenizationResponse, googlePayWalletManager: GooglePayWalletManager?) {
        Log.d(AddToWalletFragment.TAG, "Tokenization Input: $tokenizationInput")
        val userAddress = getUserAddress(tokenizationInput.userAddress)

        val googlePayVendorMapper = GooglePayVendorMapper()
        val cardNetwork = googlePayVendorMapper.mapToCardNetwork(tokenizationInput.cardNetwork)
        val tokenServiceProvider = googlePayVendorMapper.mapToTokenServiceProvider(tokenizationInput.tokenServiceProvider)

        // Nothing happens when the manager is null. displayName and lastDigits must be non-null,
        // or the !! throws before the call. A null opc passes null bytes, and a present one is
        // encoded as UTF-8.
        googlePayWalletManager?.initPushProvisioning(
                tokenizationInput.opc?.toByteArray(), cardNetwork, tokenServiceProvider,
                tokenizationInput.displayName!!, tokenizationInput.lastDigits!!, userAddress
        )
    }

    private fun getUserAddress(inputUserAddress: dk.daldelia.android.wallet.model.UserAddress?) : com.google.android.gms.tapandpay.issuer.UserAddress {
        // Every absent field, or a null address as a whole, becomes an empty string, so the
        // builder always receives a value for all eight fields.
        return com.google.android.gms.tapandpay.issuer.UserAddress.newBuilder()
                .setName(inputUserAddress?.name ?: "")
                .setAddress1(inputUserAddress?.address1 ?: "")
                .setAddress2(inputUserAddress?.address2 ?: "")
                .setPostalCode(inputUserAddress?.postalCode ?: "")
                .setLocality(inputUserAddress?.locality ?: "")
                .setAdministrativeArea(inputUserAddress?.administrativeArea ?: "")
                .setCountryCode(inputUserAddress?.countryCode ?: "")
                .setPhoneNumber(inputUserAddress?.phoneNumber ?: "")
                .build()
    }

    private fun getLocalIpAddress(): String? {
        try {
            val en = NetworkInterface.getNetworkInterfaces()
            // Returns the first non-loopback IPv4 address in enumeration order and skips IPv6 and
            // loopback addresses; it returns null when none exists or listing the interfaces
            // throws SocketException.
            while (en.hasMoreElements()) {
                val intf = en.nextElement()
                val enumIpAddr = intf.inetAddresses
                while (enumIpAddr.hasMoreElements()) {
                    val inetAddress = enumIpAddr.nextElement()
                    if (!inetAddress.isLoopbackAddress && inetAddress is Inet4Address) {
                        return inetAddress.hostAddress
                    }
                }
            }
        } catch (ex: SocketException) {
            ex.printStackTrace()
        }
        return null
    }

    private fun getLastBestLocation(locationManager: LocationManager): String {
        // Used when no last known location is available
        val defaultLocation = "0,0"
        var locationGPS: Location? = null
        var locationNet: Location? = null
        // A SecurityException, thrown when location permission is missing, leaves both readings
        // null if the GPS read fails, or only the network reading null if the GPS read already
        // succeeded.
        try {
            locationGPS = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            locationNet = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        } catch (e: SecurityException) {
            //Do nothing
        }
        val GPSLocationTime = locationGPS?.time ?: 0L
        val NetLocationTime = locationNet?.time ?: 0L

        // GPS wins only when its fix is strictly newer. With GPS at 5000 ms and network at 3000
        // ms, 2000 > 0 picks GPS. Equal times, including both missing (0 - 0), fall to the network
        // branch, which returns "0,0" when that reading is null too.
        return if (0 < GPSLocationTime - NetLocationTime) {
            if (locationGPS != null)
                formatLocation(locationGPS.latitude, locationGPS.longitude) else
                defaultLocation
        } else {
            if (locationNet != null)
                formatLocation(locationNet.latitude, locationNet.longitude) else
                defaultLocation
        }
    }
    // Each coordinate is cut to at most 17 characters
    private fun formatLocation(latitude: Double, longitude: Double) : String {
        // A value printed as -12.345678901234567 (19 characters) becomes -12.3456789012345, and
        // shorter values pass through unchanged.
        val latString = latitude.toString().take(17).trim { it <= ' ' }
        val longString = longitude.toString().take(17).trim { it <= ' ' }
        return "$latString,$longString"
    }
}
