package dk.daldelia.android.findus

import android.location.Location
import dk.daldelia.android.AbstractResponseListener
import dk.daldelia.android.AbstractWorker
import dk.daldelia.android.findus.model.Atm
import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.service.FindUsAbstractService
import dk.daldelia.android.findus.service.FindUsService

/**
 * Retained worker that loads the ATMs and branches around a position and reports them to the
 * activity. A load without any data ends in an error dialog, whose dismissal the activity handles.
 */
class FindUsWorker : AbstractWorker<FindUsWorker.Callback>() {

    interface Callback {
        fun done(atms: ArrayList<Atm>?, branches: ArrayList<Branch>?, error: FindUsAbstractService.ErrorEnum?)
    }

    fun startWorker(latitude: Double, longitude: Double) {
        // A second start while a load runs is ignored.
        if (isRunning) {
            return
        }
        running()
        // The provider name only labels this Location; only the latitude and longitude are set.
        val location = Location(FindUsWorker::class.java.simpleName)
        location.latitude = latitude
        location.longitude = longitude
        FindUsService.getAtmAndBranchList(object : AbstractResponseListener<FindUsDataHolder>(this) {
            override fun success(result: FindUsDataHolder?) {
                // A null result is reported as ERROR.
                val error = result?.error() ?: FindUsAbstractService.ErrorEnum.ERROR
                // Without an attached callback the result is dropped, but the dialog below still
                // depends only on the result.
                if (hasCallback()) {
                    callback.done(result?.atmList, result?.branchList, error)
                }
                // The dialog appears only when both lists are missing; an error that comes with
                // partial data is reported without it.
                if (error == FindUsAbstractService.ErrorEnum.ERROR && result?.atmList == null && result?.branchList == null) {
                    taskActivity?.commitErrorDialog(getString(R.string.app_server_title_error),
                            getString(R.string.app_server_label_error), false, 0, 0)
                }
            }

            // stopped() runs after the request has finished, so isRunning clears and the next
            // startWorker is accepted.
            override fun done() {
                super.done()
                stopped()
            }
        }, location)
    }

    companion object {
        fun newInstance(): FindUsWorker {
            return FindUsWorker()
        }
    }
}
