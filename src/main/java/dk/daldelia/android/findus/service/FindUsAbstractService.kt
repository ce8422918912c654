/*
 * Serves ATM and branch data from a disk file when one is there. If the file is missing or its
 * data is marked as an error, it instead makes a blocking call to the subclass's loadFromService.
 * When stored data is used, a background load still runs and rewrites the file on success, so
 * later calls see the refreshed data. Before returning, getData sets every ATM's and branch's
 * distance from the given coordinates.
 */
package dk.daldelia.android.findus.service

import android.util.Log
import dk.daldelia.android.AbstractSilentResponseListener
import dk.daldelia.android.MobilebankApplication
import dk.daldelia.android.findus.FindUsDataHolder
import dk.daldelia.android.findus.FindUsHelper
import dk.daldelia.android.task.AbstractAsync

abstract class FindUsAbstractService {

    /**
     * This can block on the network when there is no usable stored data, because loadFromService
     * is then called directly on the calling thread. The coordinates only affect the distance
     * fields. Which data comes back depends on storage and the service alone.
     */
    fun getData(latitude: Double, longitude: Double): FindUsDataHolder {
        var dataHolder: FindUsDataHolder?
        dataHolder = getFromLocalStorage()
        if (dataHolder == null || dataHolder.error() == ErrorEnum.ERROR) {
            dataHolder = this.loadFromService()
            // Only a successful load is written, so a failed one is tried again on the next call
            // rather than being served from disk.
            if (dataHolder!!.error() == ErrorEnum.NO_ERROR) {
                this.writeToLocalStorage(dataHolder)
            }
        } else {
            // Stored data is returned at once. The refresh finishes later and only affects later
            // calls.
            this.loadFromServiceSilent()
        }
        if (dataHolder!!.atmList != null) {
            for (atm in dataHolder.atmList!!) {
                atm.distance = FindUsHelper.calculateDistanceFromMeTo(latitude, longitude, atm.latitude.toDouble(), atm.longitude.toDouble())
            }
        }
        if (dataHolder.branchList != null) {
            for (branch in dataHolder.branchList!!) {
                branch.distance = FindUsHelper.calculateDistanceFromMeTo(latitude, longitude
                        , branch.latitude.toDouble(), branch.longitude.toDouble())
            }
        }
        return dataHolder
    }

    /**
     * The result arrives through the listener when the load completes. Null or error results are
     * dropped and leave the stored file as it was.
     */
    private fun loadFromServiceSilent() {

        val listener = object : AbstractSilentResponseListener<FindUsDataHolder>() {

            override fun success(dataHolder: FindUsDataHolder?) {
                if (dataHolder != null && dataHolder.error() == ErrorEnum.NO_ERROR) {
                    this@FindUsAbstractService.writeToLocalStorage(dataHolder)
                    if (dataHolder.atmList != null) {
                        Log.w(TAG, "SILENT WRITER IS DONE - Atms: "
                                + dataHolder.atmList?.size)
                    }
                    if (dataHolder.branchList != null) {
                        Log.w(TAG, "SILENT WRITER IS DONE - "
                                + "Branches:  " + dataHolder.branchList?.size)
                    }
                }
            }
        }

        object : AbstractAsync<Void, FindUsDataHolder>(listener) {

            override fun doInBackgroundImp(vararg params: Void): FindUsDataHolder? {
                return loadFromService()
            }
        }.execute()
    }

    private fun getFromLocalStorage(): FindUsDataHolder? {
        return FindUsHelper.loadFromDisc(MobilebankApplication.getMobilbankApplication(), FINDUS_FILE_NAME)
    }

    internal fun writeToLocalStorage(findUsDataHolder: FindUsDataHolder) {
        FindUsHelper.saveListToDisc(MobilebankApplication.getMobilbankApplication(), findUsDataHolder, FINDUS_FILE_NAME)
    }

    abstract fun loadFromService(): FindUsDataHolder

    enum class TypeEnum {
        ATM, BRANCH;
    }

    enum class ErrorEnum {
        NO_ERROR, ERROR;
    }

    companion object {
        private val FINDUS_FILE_NAME = FindUsAbstractService::class.java.simpleName + ".FINDUS_FILE_NAME"

        internal val TAG = FindUsAbstractService::class.java.simpleName
    }
}
