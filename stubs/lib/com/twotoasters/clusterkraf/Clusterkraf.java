/*
 * Stand-in for Clusterkraf of the clusterkraf map-marker clustering library, which Maven Central does
 * not serve. Written from the app's callers (findus/FindUsMapFragment.kt, FindusWidget.kt): it joins
 * the input points that lie closer on screen than Options' pixel distance into one marker, draws the
 * markers of the points inside the visible region (grown by the expand-bounds factor), draws them
 * again when the camera comes to rest, and handles taps on markers and info windows as Options says.
 * It uses the app's own com.twotoasters.clusterkraf.util.Distance.
 */
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.twotoasters.clusterkraf.util.Distance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Clusterkraf {

    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<>();
    private final Map<Marker, ClusterPoint> clustersByMarker = new HashMap<>();
    private float drawnZoom = -1;
    private LatLngBounds drawnBounds;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        if (points != null) {
            this.points.addAll(points);
        }
        map.setOnMarkerClickListener(this::onMarkerClick);
        map.setOnInfoWindowClickListener(this::onInfoWindowClick);
        map.setOnCameraIdleListener(this::onCameraIdle);
        showAllClusters();
    }

    /** Replaces the points and draws them again. */
    public void replace(ArrayList<InputPoint> points) {
        this.points.clear();
        if (points != null) {
            this.points.addAll(points);
        }
        showAllClusters();
    }

    /** Removes every marker this instance drew and forgets its points. */
    public void clear() {
        points.clear();
        removeMarkers();
    }

    private void removeMarkers() {
        for (Marker marker : clustersByMarker.keySet()) {
            marker.remove();
        }
        clustersByMarker.clear();
    }

    /** Draws again only when the zoom changed or the view left the drawn area, so open info windows stay. */
    private void onCameraIdle() {
        final LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        if (map.getCameraPosition().zoom != drawnZoom || drawnBounds == null
                || !drawnBounds.contains(visible.northeast) || !drawnBounds.contains(visible.southwest)) {
            showAllClusters();
        }
    }

    private void showAllClusters() {
        removeMarkers();
        final Projection projection = map.getProjection();
        final LatLngBounds bounds = expand(projection.getVisibleRegion().latLngBounds, options.getExpandBoundsFactor());
        drawnZoom = map.getCameraPosition().zoom;
        drawnBounds = bounds;
        final ArrayList<ClusterPoint> clusters = new ArrayList<>();
        final ArrayList<Point> clusterScreenPoints = new ArrayList<>();
        for (InputPoint point : points) {
            if (!bounds.contains(point.getMapPosition())) {
                continue;
            }
            final Point screenPoint = projection.toScreenLocation(point.getMapPosition());
            ClusterPoint joined = null;
            for (int i = 0; i < clusters.size(); i++) {
                if (Distance.from(screenPoint, clusterScreenPoints.get(i)) <= options.getPixelDistanceToJoinCluster()) {
                    joined = clusters.get(i);
                    break;
                }
            }
            if (joined == null) {
                joined = new ClusterPoint();
                clusters.add(joined);
                clusterScreenPoints.add(screenPoint);
            }
            joined.add(point);
        }
        for (ClusterPoint cluster : clusters) {
            final MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (options.getMarkerOptionsChooser() != null) {
                options.getMarkerOptionsChooser().choose(markerOptions, cluster);
            }
            final Marker marker = map.addMarker(markerOptions);
            if (marker != null) {
                clustersByMarker.put(marker, cluster);
            }
        }
    }

    /** Grows the bounds by the given share of their height and width on each side. */
    private static LatLngBounds expand(LatLngBounds bounds, double factor) {
        final double latitudeMargin = (bounds.northeast.latitude - bounds.southwest.latitude) * factor;
        final double longitudeMargin = (bounds.northeast.longitude - bounds.southwest.longitude) * factor;
        return new LatLngBounds(
                new LatLng(Math.max(-90, bounds.southwest.latitude - latitudeMargin), bounds.southwest.longitude - longitudeMargin),
                new LatLng(Math.min(90, bounds.northeast.latitude + latitudeMargin), bounds.northeast.longitude + longitudeMargin));
    }

    private boolean onMarkerClick(Marker marker) {
        final ClusterPoint cluster = clustersByMarker.get(marker);
        if (cluster == null) {
            return false;
        }
        // Options' click behaviours are not read: a cluster always zooms to its points and a
        // single point always centres and shows its info window, unlike the library.
        if (cluster.size() > 1) {
            // ZOOM_TO_BOUNDS
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBoundsOfInputPoints(), options.getPixelDistanceToJoinCluster()),
                    options.getZoomToBoundsAnimationDuration(), null);
        } else {
            // SHOW_INFO_WINDOW
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), options.getShowInfoWindowAnimationDuration(),
                    new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            marker.showInfoWindow();
                        }

                        @Override
                        public void onCancel() {
                            marker.showInfoWindow();
                        }
                    });
        }
        return true;
    }

    private void onInfoWindowClick(Marker marker) {
        final ClusterPoint cluster = clustersByMarker.get(marker);
        if (cluster != null && options.getOnInfoWindowClickDownstreamListener() != null) {
            // Whatever the listener answers, the cluster info-window behaviour is NO_OP.
            options.getOnInfoWindowClickDownstreamListener().onInfoWindowClick(marker, cluster);
        }
    }
}
