/*
 * Carries an account's booked transactions and pending reservations, together with the total
 * reservation amount and a transaction count.
 */
package dk.daldelia.android.accounttransaction.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import dk.daldelia.android.model.Amount
import dk.daldelia.android.model.RestApiModel

/**
 * Jackson skips unknown JSON properties, so extra server fields don't fail deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
class AccountMovements : RestApiModel {
    var totalReservationsAmount: Amount? = null
    var totalTransactions = 0
    var transactions: Array<TransactionImpl> = emptyArray()
    var reservations: Array<Reservation> = emptyArray()

    companion object {
        private const val serialVersionUID = 1L
    }
}
