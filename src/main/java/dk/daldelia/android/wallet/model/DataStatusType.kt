package dk.daldelia.android.wallet.model

/**
 * Enum for Data's status.
 *
 * @property SUCCESS    card blocked successfully
 * @property FAIL       card blocked error
 *
 */
enum class DataStatusType {
    /**
     * A null status in Data means neither outcome was reported.
     */
    SUCCESS,
    FAIL
}
