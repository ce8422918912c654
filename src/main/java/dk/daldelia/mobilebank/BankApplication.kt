/*
 * Starts the app process: it starts Koin with the app module, then hands one shared configuration
 * object to each feature's configuration provider. createBankConfiguration initializes the
 * MobilebankAppConfiguration singleton with this application and returns it. onCreate later reads
 * that object back with getInstance, after super.onCreate. So the provider wiring depends on the
 * singleton already being initialized when onCreate reaches it.
 */
package dk.daldelia.mobilebank

import com.splunk.mint.Mint
import dk.daldelia.android.CoreConfigurationProvider
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.account.AccountConfigurationProvider
import dk.daldelia.android.accounttransaction.AccountTransactionConfigurationProvider
import dk.daldelia.android.dashboard.DashboardConfigurationProvider
import dk.daldelia.android.deposit.DepositConfigurationProvider
import dk.daldelia.android.investment.InvestmentConfigurationProvider
import dk.daldelia.android.login.LoginConfigurationProvider
import dk.daldelia.android.payment.PaymentConfigurationProvider
import dk.daldelia.android.paymentagreement.PaymentAgreementsConfigurationProvider
import dk.daldelia.android.sharedpayment.SharedPaymentConfigurationProvider
import dk.daldelia.android.transfer.TransferConfigurationProvider
import dk.daldelia.android.wallet.WalletConfigurationProvider
import dk.daldelia.android.wallet.blockcard.BlockcardConfigurationProvider
import dk.daldelia.mobilebank.configuration.AbstractAppConfiguration
import dk.daldelia.mobilebank.configuration.MobilebankAppConfiguration
import dk.daldelia.mobilebank.di.Module
import org.koin.core.context.startKoin

class BankApplication : MobilebankApplication() {
    override fun onCreate() {
        // The base class's onCreate runs first, so anything it sets up exists before Koin and the
        // providers are configured here.
        super.onCreate()

        if (!"".isBlank()) {
            Mint.initAndStartSessionHEC(this,
                "http://203.0.113.10:8088/services/collector/raw",
                "")
        }

        // Koin is given only the module declared in Module, which registers nothing. Koin starts
        // before any provider receives the configuration.
        startKoin {
            modules(Module.module)
        }

        // Every provider below gets this same instance, so all features read one shared
        // configuration object rather than separate copies.
        val config = MobilebankAppConfiguration.getInstance()
        CoreConfigurationProvider.setCoreConfiguration(config)
        PaymentConfigurationProvider.setupPaymentConfiguration(config)
        TransferConfigurationProvider.setTransferConfiguration(config)
        LoginConfigurationProvider.setLoginConfiguration(config)
        // The deposit provider takes the configuration by assigning a property, where the others
        // are handed it through a setup or setter call.
        DepositConfigurationProvider.depositConfiguration = config
        SharedPaymentConfigurationProvider.setSharedPaymentConfiguration(config)
        AccountTransactionConfigurationProvider.setAccountConfiguration(config)
        AccountConfigurationProvider.setAccountConfiguration(config)
        BlockcardConfigurationProvider.setupBlockCardConfiguration(config)
        DashboardConfigurationProvider.setDashboardConfiguration(config)
        PaymentAgreementsConfigurationProvider.setPaymentAgreementsConfiguration(config)
        InvestmentConfigurationProvider.setInvestmentConfiguration(config)
        WalletConfigurationProvider.setupWalletConfiguration(config)
    }

    override fun createBankConfiguration(): AbstractAppConfiguration {
        // The singleton must be initialized with the application before getInstance can hand back
        // the configuration that is returned here.
        MobilebankAppConfiguration.initialize(this)
        return MobilebankAppConfiguration.getInstance()
    }
}
