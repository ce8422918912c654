/*
 * Passes one of three payment kinds between Android screens by storing its ordinal as an int extra
 * in an Intent or a Bundle. getFrom reads that int back and indexes the enum's values. It logs and
 * returns null when the key is absent. The addTo and getFrom overloads share the key held in name.
 */
package dk.daldelia.android.account.model

import android.content.Intent
import android.os.Bundle
import android.util.Log

enum class CreditorPaymentType {
    TRANSFER_DK,
    PAYMENTCARD,
    KID;

    fun addTo(intent: Intent) {
        intent.putExtra(Companion.name, ordinal)
    }

    fun addTo(args: Bundle) {
        args.putInt(Companion.name, ordinal)
    }

    companion object {

        val name: String = CreditorType::class.java.name

        @JvmStatic
        fun getFrom(intent: Intent): CreditorPaymentType? {
            if (!intent.hasExtra(name)) {
                Log.e("CreditorPaymentType", "CreditorPaymentType is null in Intent!")
                return null
            }
            // Ordinals follow declaration order, so reordering or inserting constants changes
            // which constant a stored int decodes to.
            return CreditorPaymentType.values()[intent.getIntExtra(name, -1)]
        }

        @JvmStatic
        fun getFrom(args: Bundle?): CreditorPaymentType? {
            if (args == null || !args.containsKey(name)) {
                Log.e("CreditorPaymentType", "CreditorPaymentType is null in Bundle!")
                return null
            }
            return CreditorPaymentType.values()[args.getInt(name, -1)]
        }
    }
}
