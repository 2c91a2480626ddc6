/*
 * Models the "sock", a straight approach from a point on the previous maneuver's geometry to the
 * next maneuver, and tests whether a position lies in it. The constructor sets nextManeuver before
 * calling init, because init reads its coordinate to pick firstPoint and then derives the polyline
 * and sockLength that the tests rely on.
 */
package com.lanravik.cosmo_bike_android.model;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.common.GeoPolyline;
import com.here.android.mpa.routing.Maneuver;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class NavManeuver  {

    private static final String TAG = NavManeuver.class.getSimpleName();
    private Maneuver nextManeuver;
    private GeoCoordinate firstPoint;
    private GeoPolyline polyline;
    private GeoBoundingBox previousBox;

    private double sockLength = 0;

    private String turnDirection;

    public NavManeuver(final Maneuver next, final Maneuver previous, final String turnDirection) {
        this.nextManeuver = next;
        this.previousBox = previous.getBoundingBox();
        this.turnDirection = turnDirection;
        init(previous.getManeuverGeometry(), previous.getCoordinate());
    }

    public boolean isInSock(final GeoCoordinate nextCoordinate) {
        if (previousBox != null) {
            // True only inside the previous maneuver's bounding box and within 35 of the next
            // maneuver's coordinate; a null box gives false.
            return previousBox.contains(nextCoordinate) && Math.abs(nextManeuver.getCoordinate().distanceTo(nextCoordinate)) <= 35d;
        }
        return false;
    }

    public boolean isInNewSock(final GeoCoordinate nextCoordinate) {
        double distanceToNextManeuver = nextManeuver.getCoordinate().distanceTo(nextCoordinate);
        double distanceToFirstPoint = 0.0d;
        if (firstPoint != null) {
            distanceToFirstPoint = firstPoint.distanceTo(nextCoordinate);
        }

        // Starting at -1 keeps the range test below false when sockLength is 0.
        double x = -1;
        double h = -1;
        if (sockLength > 0) {
            // With sock length L, x = (dN² − dF² + L²) / 2L is the distance from the maneuver
            // along the sock to the position's foot point, and h is the distance off the line; for
            // example, L=30, dN=10 and dF=20 give x=10 and h=0.
            x = BigDecimal.valueOf(distanceToNextManeuver).pow(2)
                    .subtract(BigDecimal.valueOf(distanceToFirstPoint).pow(2))
                    .add(BigDecimal.valueOf(this.sockLength).pow(2))
                    .divide(BigDecimal.valueOf(this.sockLength).multiply(BigDecimal.valueOf(2)), RoundingMode.HALF_UP).doubleValue();
            h = Math.sqrt(BigDecimal.valueOf(distanceToNextManeuver).pow(2).subtract(BigDecimal.valueOf(x).pow(2)).doubleValue());
        }

        // Accepts positions within 5 of the segment and at most 30 before the maneuver along it; a
        // negative radicand makes h NaN, which fails every comparison.
        return h >= 0 && h <= 5 && x >= 0 && x <= 30;
    }

    /**
     * @param latitude  of last position
     * @param longitude of last position
     * @return true if maneuver is in sock
     */
    public boolean isInSock(double latitude, double longitude) {
        return isInSock(new GeoCoordinate(latitude, longitude));
    }

    public Maneuver getNextManeuver() {
        return nextManeuver;
    }

    public GeoCoordinate getFirstPoint() {
        return firstPoint;
    }

    public GeoPolyline getPolyline() {
        return polyline;
    }

    public GeoBoundingBox getPreviousBox() {
        return previousBox;
    }

    public String getTurnDirection() {
        return turnDirection;
    }

    private void init(final List<GeoCoordinate> manGeom, final GeoCoordinate manGeomCoordinate) {
        final GeoCoordinate manCoordinate = nextManeuver.getCoordinate();
        for (final GeoCoordinate gc : manGeom) {
            // Farther points always overwrite firstPoint, while nearer ones only fill it while it
            // is empty; for example, distances 50, 40, 20, 10 pick the point at 40.
            if (Math.abs(gc.distanceTo(manCoordinate)) <= 30d) {
                if (firstPoint == null) {
                    firstPoint = gc;
                }
            } else {
                firstPoint = gc;
            }
        }

        // An empty geometry falls back to the previous maneuver's own coordinate.
        if (firstPoint == null) {
            firstPoint = manGeomCoordinate;
        }

        if (firstPoint != null) {
            // define the 'sock' maneuver's polyline: one segment starting at maneuver's first point and ending at maneuver's point
            polyline = new GeoPolyline();
            polyline.add(new GeoCoordinate(firstPoint.getLatitude(), firstPoint.getLongitude()));
            polyline.add(new GeoCoordinate(nextManeuver.getCoordinate().getLatitude(), nextManeuver.getCoordinate().getLongitude()));
            sockLength = firstPoint.distanceTo(nextManeuver.getCoordinate());
        }
    }
}
