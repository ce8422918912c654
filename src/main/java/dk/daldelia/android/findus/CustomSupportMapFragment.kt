/*
 * Extends the Play services map fragment so that an optional listener hears when the fragment's
 * view has been built.
 */
package dk.daldelia.android.findus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.maps.SupportMapFragment

class CustomSupportMapFragment: SupportMapFragment()
{

    /**
     * Must be set before onCreateView runs, or that creation goes unreported.
     */
    var itsMapViewCreatedListener: MapViewCreatedListener? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        val rootView = super.onCreateView(inflater, container, savedInstanceState)

        // Called after super so the root view exists, and again whenever the view is recreated.
        itsMapViewCreatedListener?.onMapCreated()

        return rootView
    }

    abstract class MapViewCreatedListener
    {
        abstract fun onMapCreated()
    }
}
