package dk.daldelia.android.wallet

import dk.daldelia.android.wallet.di.Module
import org.koin.core.context.loadKoinModules

object WalletConfigurationProvider {

    /**
     * Stores the WalletConfiguration used by the wallet module and loads the wallet's Koin
     * modules. Must be called before the configuration is read.
     */
    @JvmStatic
    fun setupWalletConfiguration(walletConfiguration: WalletConfiguration) {
        this.walletConfiguration = walletConfiguration
        loadKoinModules(Module.module)
    }

    /**
     * Reading this before setupWalletConfiguration has run throws
     * UninitializedPropertyAccessException, since the property is lateinit and only set there.
     */
    @JvmStatic
    lateinit var walletConfiguration: WalletConfiguration
        private set
}
