/*
 * Stand-in for OnMarkerClickDownstreamListener of the clusterkraf map-marker clustering library,
 * which Maven Central does not serve. Told of a tap on a marker; true = handled.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {

    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
