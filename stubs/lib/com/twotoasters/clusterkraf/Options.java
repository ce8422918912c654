/*
 * Stand-in for Options of the clusterkraf map-marker clustering library, which Maven Central does not
 * serve. Only the settings and behaviours the app sets (findus/FindUsMapFragment.kt, FindusWidget.kt).
 */
package com.twotoasters.clusterkraf;

/**
 * Each enum here declares a single constant, whereas the clusterkraf library's enums offer further
 * choices, such as NO_OP for single-point and cluster clicks, so only the behaviours named here
 * compile against this stub.
 */
public class Options {

    public enum SinglePointClickBehavior {
        /** Tapping a single point opens its info window. */
        SHOW_INFO_WINDOW
    }

    public enum ClusterClickBehavior {
        /** Tapping a cluster zooms the map to the bounds of its points. */
        ZOOM_TO_BOUNDS
    }

    public enum ClusterInfoWindowClickBehavior {
        /** Tapping a cluster's info window does nothing beyond the downstream listener. */
        NO_OP
    }

    private int pixelDistanceToJoinCluster = 100;
    private int zoomToBoundsAnimationDuration = 500;
    private int showInfoWindowAnimationDuration = 500;
    private double expandBoundsFactor = 0.5;
    private SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.SHOW_INFO_WINDOW;
    private ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
    private ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.NO_OP;
    private MarkerOptionsChooser markerOptionsChooser;
    private OnInfoWindowClickDownstreamListener onInfoWindowClickDownstreamListener;

    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) { this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster; }
    public void setZoomToBoundsAnimationDuration(int duration) { this.zoomToBoundsAnimationDuration = duration; }
    public void setShowInfoWindowAnimationDuration(int duration) { this.showInfoWindowAnimationDuration = duration; }
    public void setExpandBoundsFactor(double expandBoundsFactor) { this.expandBoundsFactor = expandBoundsFactor; }
    public void setSinglePointClickBehavior(SinglePointClickBehavior behavior) { this.singlePointClickBehavior = behavior; }
    public void setClusterClickBehavior(ClusterClickBehavior behavior) { this.clusterClickBehavior = behavior; }
    public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior behavior) { this.clusterInfoWindowClickBehavior = behavior; }
    public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) { this.markerOptionsChooser = chooser; }
    public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) { this.onInfoWindowClickDownstreamListener = listener; }

    int getPixelDistanceToJoinCluster() { return pixelDistanceToJoinCluster; }
    int getZoomToBoundsAnimationDuration() { return zoomToBoundsAnimationDuration; }
    int getShowInfoWindowAnimationDuration() { return showInfoWindowAnimationDuration; }
    double getExpandBoundsFactor() { return expandBoundsFactor; }
    SinglePointClickBehavior getSinglePointClickBehavior() { return singlePointClickBehavior; }
    ClusterClickBehavior getClusterClickBehavior() { return clusterClickBehavior; }
    ClusterInfoWindowClickBehavior getClusterInfoWindowClickBehavior() { return clusterInfoWindowClickBehavior; }
    MarkerOptionsChooser getMarkerOptionsChooser() { return markerOptionsChooser; }
    OnInfoWindowClickDownstreamListener getOnInfoWindowClickDownstreamListener() { return onInfoWindowClickDownstreamListener; }
}
