// Stands in for Google Maps' Projection: Web Mercator around the camera target, with the world
// 256 * 2^zoom pixels wide.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/**
 * Ignores camera bearing and tilt, which the real Projection accounts for.
 */
public final class Projection {
    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height) {
        this.target = target;
        worldSize = 256 * Math.pow(2, zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(latitude(y(target.latitude) + (height / 2.0 - point.y) / worldSize),
                target.longitude + (point.x - width / 2.0) / worldSize * 360);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round(width / 2.0 + (location.longitude - target.longitude) / 360 * worldSize),
                (int) Math.round(height / 2.0 - (y(location.latitude) - y(target.latitude)) * worldSize));
    }

    /** Mercator y of a latitude in world widths, growing northwards. */
    static double y(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)) / (2 * Math.PI);
    }

    static double latitude(double y) {
        return Math.toDegrees(2 * Math.atan(Math.exp(2 * Math.PI * y)) - Math.PI / 2);
    }
}
