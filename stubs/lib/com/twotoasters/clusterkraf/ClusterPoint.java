/*
 * Stand-in for ClusterPoint of the clusterkraf map-marker clustering library, which Maven Central
 * does not serve. One marker on the map: the input points joined under it and their centre.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class ClusterPoint {

    private final ArrayList<InputPoint> points = new ArrayList<>();

    void add(InputPoint point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int offset) {
        return points.get(offset);
    }

    /** The mean of the joined points' positions. */
    public LatLng getMapPosition() {
        double latitude = 0;
        double longitude = 0;
        for (InputPoint point : points) {
            latitude += point.getMapPosition().latitude;
            longitude += point.getMapPosition().longitude;
        }
        return new LatLng(latitude / points.size(), longitude / points.size());
    }

    LatLngBounds getBoundsOfInputPoints() {
        final LatLngBounds.Builder builder = LatLngBounds.builder();
        for (InputPoint point : points) {
            builder.include(point.getMapPosition());
        }
        return builder.build();
    }
}
