// Stand-in for the HERE SDK's com.here.android.mpa.common.GeoCoordinate: a WGS84 point, with the
// great-circle distance between two points.
package com.here.android.mpa.common;

public class GeoCoordinate {

    /** Altitude of a point whose altitude is not known. */
    public static final double UNKNOWN_ALTITUDE = 1.073741824E9;

    /** Mean radius of the Earth, in metres. */
    static final double EARTH_RADIUS = 6371008.8;

    private final double latitude;
    private final double longitude;
    private final double altitude;

    public GeoCoordinate(double latitude, double longitude) {
        this(latitude, longitude, UNKNOWN_ALTITUDE);
    }

    public GeoCoordinate(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    /** Great-circle (haversine) distance to the other point, in metres. */
    public double distanceTo(GeoCoordinate other) {
        double dLat = Math.toRadians(other.latitude - latitude);
        double dLng = Math.toRadians(other.longitude - longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(latitude)) * Math.cos(Math.toRadians(other.latitude))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    @Override
    public String toString() {
        return "GeoCoordinate(" + latitude + ", " + longitude + ")";
    }
}
