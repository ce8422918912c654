/*
 * Holds one process-wide TransferConfiguration; reads return null until it is set, and setting it
 * again after a non-null value throws IllegalStateException.
 */
package dk.daldelia.android.transfer

object TransferConfigurationProvider {

    private var mTransferConfiguration: TransferConfiguration? = null

    fun setTransferConfiguration(transferConfiguration: TransferConfiguration?) {
         if (mTransferConfiguration == null) {
            mTransferConfiguration = transferConfiguration
        } else {
            throw IllegalStateException("TransferConfiguration can only be set once")
        }
    }

    fun getTransferConfiguration() = mTransferConfiguration
}
