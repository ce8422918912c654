/*
 * Builds a transaction search key by copying an existing entity key map and adding a date range, a
 * reservations flag and a cache flag.
 */
package dk.daldelia.android.account.model

import java.util.Date
import org.joda.time.LocalDate

object EntityKeyMapper {

    private const val FROM_DATE = "transactionsFrom"
    private const val TO_DATE = "transactionsTo"
    private const val INCLUDE_RESERVATIONS = "includeReservations"
    private const val CLEAR_CACHE = "clearCache"

    @JvmStatic
    fun convertToTransactionSearchEntityKey(fromDate: Date?, toDate: Date?, requestReservations: Boolean, clearCache: Boolean, currentEntityKey: Map<String, Any>?): Map<String, Any> {
        // Copied entries come first in LinkedHashMap order. The four keys set below overwrite any
        // entries with the same names. currentEntityKey must be non-null, or the !! throws.
        val entityKeyMap = LinkedHashMap<String, Any>()
        entityKeyMap.putAll(currentEntityKey!!)
        entityKeyMap[FROM_DATE] = LocalDate(fromDate)
        entityKeyMap[TO_DATE] = LocalDate(toDate)
        entityKeyMap[INCLUDE_RESERVATIONS] = requestReservations
        entityKeyMap[CLEAR_CACHE] = clearCache
        return entityKeyMap
    }
}
