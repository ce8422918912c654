/*
 * Stand-in for MarkerOptionsChooser of the clusterkraf map-marker clustering library, which Maven
 * Central does not serve. The app's subclass sets icon and title of the marker drawn for a cluster.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {

    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
