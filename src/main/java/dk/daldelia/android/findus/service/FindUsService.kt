/*
 * Fetches ATMs and branches over REST and packs them into one holder, which FindUsAbstractService
 * stores and fills with distances. loadFromService turns any exception into a holder flagged
 * ERROR, so the base class can skip writing it. The two arrays are memoized in companion fields
 * for the life of the process. Once both are filled, no further request is made, and that includes
 * the background refresh. The listener variant of getAtmAndBranchList runs the synchronous variant
 * through AbstractAsync and hands the holder to the listener.
 */
package dk.daldelia.android.findus.service

import android.location.Location
import android.util.Log
import dk.daldelia.android.findus.FindUsDataHolder
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.integration.AbstractService
import dk.daldelia.android.task.AbstractAsync
import dk.daldelia.android.task.IResponseListener
import dk.daldelia.android.task.SerialExecutor
import org.springframework.http.MediaType

class FindUsService : FindUsAbstractService() {

    override fun loadFromService(): FindUsDataHolder {
        var findUsDataHolder: FindUsDataHolder

        try {
            findUsDataHolder = getData()
            findUsDataHolder.setError(FindUsAbstractService.ErrorEnum.NO_ERROR)
        } catch (e: Exception) {
            findUsDataHolder = FindUsDataHolder()
            findUsDataHolder.setError(FindUsAbstractService.ErrorEnum.ERROR)
            Log.e(TAG, "EXCEPTION GETTING ATM OR BRANCHES", e)
        }

        return findUsDataHolder
    }

    private fun getData(): FindUsDataHolder {
        val holder = FindUsDataHolder()
        // A null response becomes an empty array, so a holder built here never carries null lists.
        holder.setAtmList(getAtms() ?: arrayOf())
        holder.setBranchList(getBranches() ?: arrayOf())
        return holder
    }

    companion object {
        private val TAG = FindUsService::class.java.simpleName
        private const val FINDUS_EXECUTOR = "FINDUS_EXECUTOR"
        private const val MISCELLANEOUS_ATMS_V1 = "miscellaneous/atms"
        private const val MISCELLANEOUS_BRANCHES_V1 = "miscellaneous/branches"
        private var atmsCache: Array<Atm>? = null
        private var branchesCache: Array<Branch>? = null

        fun getAtms(): Array<Atm>? {
            // Only a non-null response is kept, so a null result is requested again on the next
            // call.
            if (atmsCache == null) {
                atmsCache = AbstractService.restApiGet(
                    MISCELLANEOUS_ATMS_V1, 1,
                    null, Array<Atm>::class.java,
                    MediaType.APPLICATION_FORM_URLENCODED
                )
            }
            return atmsCache
        }

        fun getBranches(): Array<Branch>? {
            if (branchesCache == null) {
                branchesCache = AbstractService.restApiGet(
                    MISCELLANEOUS_BRANCHES_V1, 1
                    , null, Array<Branch>::class.java,
                    MediaType.APPLICATION_FORM_URLENCODED
                )
            }
            return branchesCache
        }

        @JvmStatic
        fun getAtmAndBranchList(listener: IResponseListener<FindUsDataHolder>?, location: Location) {
            // The lookup can reach both disk and network, so it is handed to the executor obtained
            // for FINDUS_EXECUTOR rather than run inline.
            object : AbstractAsync<Void, FindUsDataHolder>(listener) {

                override fun doInBackgroundImp(vararg params: Void): FindUsDataHolder? {
                    return getAtmAndBranchList(location)
                }
            }.execute(SerialExecutor.getInstance(FINDUS_EXECUTOR))
        }

        internal fun getAtmAndBranchList(location: Location): FindUsDataHolder {
            // A new instance each time is enough, because the fetched arrays live in the companion
            // fields, not in the instance.
            val findUsService = FindUsService()
            return findUsService.getData(
                location.latitude,
                location.longitude
            )
        }
    }
}
