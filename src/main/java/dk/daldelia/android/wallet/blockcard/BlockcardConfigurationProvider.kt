/*
 * Holds the app's single BlockcardConfiguration, which must be set through
 * setupBlockCardConfiguration before widgets read it; that call also loads the Koin modules.
 */
package dk.daldelia.android.wallet.blockcard

import dk.daldelia.android.wallet.di.Module
import org.koin.core.context.loadKoinModules

object BlockcardConfigurationProvider {

    @JvmStatic
    lateinit var blockCardConfiguration: BlockcardConfiguration
        private set

    @JvmStatic
    fun setupBlockCardConfiguration(blockCardConfiguration: BlockcardConfiguration) {
        this.blockCardConfiguration = blockCardConfiguration

        // from here, we initiate the DI definitions
        loadKoinModules(Module.module)
    }
}
