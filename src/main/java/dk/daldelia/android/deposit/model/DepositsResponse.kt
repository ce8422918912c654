/*
 * Reads as a JSON array of DepositListItem because the class itself extends ArrayList.
 */
package dk.daldelia.android.deposit.model

import dk.daldelia.android.model.RestApiModel

class DepositsResponse : RestApiModel, java.util.ArrayList<DepositListItem>() {
    /**
     * Each read copies the current items into a new array.
     */
    val depositlist: Array<DepositListItem>
        get() = toTypedArray()

    companion object {
        private const val serialVersionUID = 1L
    }
}
