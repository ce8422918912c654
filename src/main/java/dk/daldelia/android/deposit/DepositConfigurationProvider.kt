/*
 * Process-wide holder for the DepositConfiguration that the deposit activities read; a second
 * assignment throws IllegalStateException.
 */
package dk.daldelia.android.deposit

object DepositConfigurationProvider {
    // May only be set once
    @JvmStatic
    var depositConfiguration: DepositConfiguration? = null
        set(depositConfiguration) {
            if (field != null) throw IllegalStateException("DepositConfiguration already set.")
            field = depositConfiguration
        }
}
