package dk.daldelia.android.findus

import android.content.Context
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.twotoasters.clusterkraf.ClusterPoint
import com.twotoasters.clusterkraf.MarkerOptionsChooser
import dk.daldelia.android.findus.model.FindUsEntityInterface
import java.lang.ref.WeakReference

/**
 * Marker per cluster: one ATM or branch shows its name and address in a colour of its own kind; a
 * cluster shows how many places it joins.
 */
class FindUsMarkerOptionsChooser(context: Context) : MarkerOptionsChooser() {

    /**
     * Weak so this chooser does not keep the context alive; once the context is collected, choose
     * leaves the options unchanged.
     */
    private val contextRef = WeakReference(context)

    override fun choose(markerOptions: MarkerOptions, clusterPoint: ClusterPoint) {
        val context = contextRef.get() ?: return
        if (clusterPoint.size() == 1) {
            // Each point's tag must be a FindUsEntityInterface, or this cast throws.
            val entity = clusterPoint.getPointAtOffset(0).tag as FindUsEntityInterface
            markerOptions.title(entity.name)
                    .snippet(entity.address)
                    .icon(BitmapDescriptorFactory.defaultMarker(if (entity.isAtm) BitmapDescriptorFactory.HUE_AZURE else BitmapDescriptorFactory.HUE_RED))
        } else {
            // The cluster label gets the number of joined places as its format argument.
            markerOptions.title(context.getString(R.string.findus_cluster_label, clusterPoint.size()))
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_VIOLET))
        }
    }
}
