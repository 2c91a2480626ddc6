// Stand-in for the HERE SDK's com.here.android.mpa.common.GeoPosition: a position fix, here made
// from an Android Location.
package com.here.android.mpa.common;

import android.location.Location;

public class GeoPosition {

    /** Value of a measure that the fix doesn't have. */
    public static final double UNKNOWN = 1.073741824E9;

    private final GeoCoordinate coordinate;
    private final double speed;

    GeoPosition(Location location) {
        coordinate = new GeoCoordinate(location.getLatitude(), location.getLongitude(),
                location.hasAltitude() ? location.getAltitude() : GeoCoordinate.UNKNOWN_ALTITUDE);
        speed = location.hasSpeed() ? location.getSpeed() : UNKNOWN;
    }

    /** A position without a fix: its coordinate is not a number. */
    GeoPosition() {
        coordinate = new GeoCoordinate(Double.NaN, Double.NaN);
        speed = UNKNOWN;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    /** Speed in metres per second, or UNKNOWN. */
    public double getSpeed() {
        return speed;
    }
}
