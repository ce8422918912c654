/*
 * Stand-in for OnInfoWindowClickDownstreamListener of the clusterkraf map-marker clustering library,
 * which Maven Central does not serve. Told of a tap on a marker's info window; true = handled.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {

    boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
