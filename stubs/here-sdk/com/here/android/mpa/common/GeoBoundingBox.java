// Stand-in for the HERE SDK's com.here.android.mpa.common.GeoBoundingBox: the area between a
// top-left and a bottom-right corner, edges included.
package com.here.android.mpa.common;

public class GeoBoundingBox {

    private final GeoCoordinate topLeft;
    private final GeoCoordinate bottomRight;

    public GeoBoundingBox(GeoCoordinate topLeft, GeoCoordinate bottomRight) {
        this.topLeft = topLeft;
        this.bottomRight = bottomRight;
    }

    public GeoCoordinate getTopLeft() {
        return topLeft;
    }

    public GeoCoordinate getBottomRight() {
        return bottomRight;
    }

    /** A box whose left edge lies east of its right edge crosses the 180th meridian. */
    public boolean contains(GeoCoordinate point) {
        double lat = point.getLatitude();
        double lng = point.getLongitude();
        if (lat > topLeft.getLatitude() || lat < bottomRight.getLatitude()) {
            return false;
        }
        double left = topLeft.getLongitude();
        double right = bottomRight.getLongitude();
        return left <= right ? lng >= left && lng <= right : lng >= left || lng <= right;
    }
}
