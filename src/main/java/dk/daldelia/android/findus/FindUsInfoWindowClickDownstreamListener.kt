/*
 * Handles taps on map markers and their info windows for a clustered map. A tap on the info window
 * of a single-point cluster does one of two things. For an ATM it starts a navigation intent to
 * its coordinates. For a branch it takes an asynchronous map snapshot, crops it to a strip and
 * encodes it as PNG. It then passes the branch and the bytes to the Callback. The context and map
 * are held only through weak references.
 */
package dk.daldelia.android.findus

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.Surface
import android.view.WindowManager

import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.Marker
import com.twotoasters.clusterkraf.ClusterPoint
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener

import dk.daldelia.android.findus.model.Branch
import dk.daldelia.android.findus.model.FindUsEntityInterface

import java.io.ByteArrayOutputStream
import java.lang.ref.WeakReference

class FindUsInfoWindowClickDownstreamListener(context: Context, private val listener: Callback, googleMap: GoogleMap) : OnInfoWindowClickDownstreamListener, OnMarkerClickDownstreamListener {

    enum class RotationType {
        PORTRAIT, LANDSCAPE, REVERSE_PORTRAIT, REVERSE_LANDSCAPE
    }

    interface Callback {
        fun onInfoClickedOpenBranchDetails(branch: Branch?, bitmapBytes: ByteArray?)
    }

    /**
     * Filled from the weak reference on each info-window click; the snapshot callback uses it
     * later.
     */
    private var map: GoogleMap? = null
    private var branch: Branch? = null
    /**
     * Reassigned inside the snapshot callback, first to the raw snapshot and then to the cropped
     * one.
     */
    private var bitmap: Bitmap? = null
    private val contextRef: WeakReference<Context> = WeakReference(context)
    private val googleMapRef: WeakReference<GoogleMap> = WeakReference(googleMap)

    /**
     * Returns true in every case, so the event counts as handled whether or not anything was
     * opened.
     */
    override fun onInfoWindowClick(marker: Marker, clusterPoint: ClusterPoint): Boolean {
        val context = contextRef.get()
        map = googleMapRef.get()
        // Clusters with more than one point, or a hidden info window, are ignored. Nothing also
        // happens once the context has been released.
        if (context != null && clusterPoint.size() == 1 && marker.isInfoWindowShown) {
            val entity = clusterPoint.getPointAtOffset(0).tag as FindUsEntityInterface
            if (entity.isAtm) {
                val navigation = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=${entity.latitude},${entity.longitude}"))
                navigation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(navigation)
            } else {
                branch = clusterPoint.getPointAtOffset(0).tag as Branch
                // The snapshot arrives later on the callback, so the branch field holds the branch
                // tapped most recently when it fires.
                map!!.snapshot(GoogleMap.SnapshotReadyCallback { snapshot ->
                    bitmap = snapshot
                    try {
                        val out = ByteArrayOutputStream()
                        // Crop the map snapshot to a strip around the marker
                        bitmap = if (getRotation(context) == RotationType.PORTRAIT) {
                            // Example for portrait: a 1080x1920 snapshot is cut from y = 640 - 35
                            // = 605, with height 480 and the full width.
                            Bitmap.createBitmap(bitmap!!, 0, bitmap!!.height / 3 - 35, bitmap!!.width, bitmap!!.height / 4)
                        } else {
                            // In landscape the strip starts 20 px from the top and spans half the
                            // height.
                            Bitmap.createBitmap(bitmap!!, 0, 20, bitmap!!.width, bitmap!!.height / 2)
                        }
                        bitmap!!.compress(Bitmap.CompressFormat.PNG, 80, out)
                        val b = out.toByteArray()
                        // The Callback is only called when cropping and encoding succeed; any
                        // exception is printed and nothing is delivered.
                        listener.onInfoClickedOpenBranchDetails(branch, b)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                })
            }
        }
        return true
    }

    /**
     * Rotations of 0 and 180 degrees count as PORTRAIT; 90 and 270 count as LANDSCAPE.
     */
    private fun getRotation(context: Context): RotationType {
        val rotation = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        return if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) RotationType.PORTRAIT else RotationType.LANDSCAPE
    }

    /**
     * Returns true for every marker tap, so the tap is treated as handled here.
     */
    override fun onMarkerClick(marker: Marker, clusterPoint: ClusterPoint): Boolean {
        return true
    }
}
