package dk.daldelia.android.ui.charts;

import android.graphics.Path;
import android.graphics.PointF;

/**
 * Builds circular arcs out of cubic Bezier curves.
 */
public class ArcUtils {

    /**
     * Adds an arc around center to path and returns the path. Angles are in degrees, clockwise on
     * screen from the positive x axis; the sweep may be negative. The arc is split into segments of
     * at most 360 / segmentsPerCircle degrees, each drawn as one cubic Bezier curve. With
     * useMoveTo the path moves to the arc's start point, otherwise it draws a line to it.
     */
    public static Path createBezierArcDegrees(PointF center, float radius, float startAngle, float sweepAngle,
                                              int segmentsPerCircle, boolean useMoveTo, Path path) {
        // E.g. a sweep of 100 with 4 per circle gives ceil(1.11) = 2 segments of 50 degrees; a
        // zero sweep or a count below 1 still gives one segment.
        final int segments = Math.max(1, (int) Math.ceil(Math.abs(sweepAngle) * segmentsPerCircle / 360f));
        // Signed, so a negative sweep steps backwards; for a 90 degree step the control distance
        // below is about 0.552 times the radius.
        final double segmentAngle = Math.toRadians(sweepAngle / segments);
        // Distance of the control points from the ends along the tangents.
        final double control = 4.0 / 3.0 * Math.tan(segmentAngle / 4) * radius;

        double angle = Math.toRadians(startAngle);
        float x = (float) (center.x + radius * Math.cos(angle));
        float y = (float) (center.y + radius * Math.sin(angle));
        if (useMoveTo) {
            path.moveTo(x, y);
        } else {
            path.lineTo(x, y);
        }
        for (int i = 0; i < segments; i++) {
            final double end = angle + segmentAngle;
            final float endX = (float) (center.x + radius * Math.cos(end));
            final float endY = (float) (center.y + radius * Math.sin(end));
            // Control points lie along the tangent (-sin, cos) at each end; a negative sweep makes
            // control negative, so the same formula runs the other way.
            path.cubicTo(
                    (float) (x - control * Math.sin(angle)), (float) (y + control * Math.cos(angle)),
                    (float) (endX + control * Math.sin(end)), (float) (endY - control * Math.cos(end)),
                    endX, endY);
            // Each segment starts where the previous one ended, so the segments join without gaps.
            x = endX;
            y = endY;
            angle = end;
        }
        return path;
    }
}
