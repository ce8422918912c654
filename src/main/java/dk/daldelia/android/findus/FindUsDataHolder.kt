/*
 * Holds lists of ATMs and branches, plus an error value, as one object that the helper writes to
 * and reads from storage as JSON. The array constructors and setters copy their input into a new
 * ArrayList. The two-list constructor stores the given references directly, nulls included. Either
 * list stays null until something sets it.
 */
package dk.daldelia.android.findus

import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.service.FindUsAbstractService

class FindUsDataHolder {
    /**
     * Stays null on success; FindUsHelper.loadFromDisc sets it when reading fails.
     */
    private var error: FindUsAbstractService.ErrorEnum? = null
    var atmList: ArrayList<Atm>? = null
        private set
    var branchList: ArrayList<Branch>? = null
        private set

    constructor() {
        //No-args needed for Jackson
    }

    constructor(listData: Array<Atm>) {
        atmList = ArrayList(listOf(*listData))
    }

    constructor(listData: Array<Branch>) {
        branchList = ArrayList(listOf(*listData))
    }

    constructor(atmList: ArrayList<Atm>?, branchList: ArrayList<Branch>?) {
        this.atmList = atmList
        this.branchList = branchList
    }

    /**
     * Replaces the whole list with a copy of the array; it never appends.
     */
    fun setBranchList(branchList: Array<Branch>) {
        this.branchList = ArrayList(listOf(*branchList))
    }

    fun setAtmList(atmList: Array<Atm>) {
        this.atmList = ArrayList(listOf(*atmList))
    }

    fun error(): FindUsAbstractService.ErrorEnum? {
        return error
    }

    fun setError(error: FindUsAbstractService.ErrorEnum?) {
        this.error = error
    }
}
