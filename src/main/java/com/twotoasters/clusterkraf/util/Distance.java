/*
 * Computes straight-line Euclidean distance between two coordinate pairs, or between two Points
 * through the coordinate form.
 */
package com.twotoasters.clusterkraf.util;

import android.graphics.Point;

public class Distance {

	public static double from(double x0, double y0, double x1, double y1) {
		double dx = Math.abs(x0 - x1);
		double dy = Math.abs(y0 - y1);
		return Math.sqrt(Math.pow(dx, 2) + Math.pow(dy, 2));
	}

	public static double from(Point p0, Point p1) {
		// If either point is null, the distance is 0 and not an exception.
		if (p0 == null || p1 == null) {
			return 0;
		}
		return from(p0.x, p0.y, p1.x, p1.y);
	}
}
