/*
 * Holds the payment configuration for the process and loads Module.module into Koin.
 * setupPaymentConfiguration must run before paymentConfiguration is read, or the lateinit property
 * throws.
 */
package dk.daldelia.android.payment

import dk.daldelia.android.payment.psd2.di.Module
import org.koin.core.context.loadKoinModules

object PaymentConfigurationProvider {

    @JvmStatic
    lateinit var paymentConfiguration: PaymentConfiguration
        private set

    @JvmStatic
    fun setupPaymentConfiguration(paymentConfiguration: PaymentConfiguration) {
        this.paymentConfiguration = paymentConfiguration
        loadKoinModules(Module.module)
    }
}
