/*
 * Supplies the country transfer states and feature flags held by TransferConfigurationProvider.
 */
package dk.daldelia.android.transfer

interface TransferConfiguration {

    val transferState: TransferActivity.State

    val transferNoWizardState: TransferActivityNoWizard.State

    val isSharedAgreementsAccount: Boolean

    fun enableCurrencyFragment(): Boolean

}
