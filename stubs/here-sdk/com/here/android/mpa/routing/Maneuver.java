// Stand-in for the HERE SDK's com.here.android.mpa.routing.Maneuver: what to do at a point of a
// route. Its geometry is the leg from this point to the next maneuver.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.List;

public class Maneuver {

    /** The turn at the maneuver; CoreRouter picks it from the change of heading there. */
    public enum Turn {
        UNDEFINED, NO_TURN,
        LIGHT_RIGHT, QUITE_RIGHT, HEAVY_RIGHT,
        LIGHT_LEFT, QUITE_LEFT, HEAVY_LEFT,
        RETURN
    }

    private final GeoCoordinate coordinate;
    private final Turn turn;
    private final List<GeoCoordinate> geometry;

    Maneuver(GeoCoordinate coordinate, Turn turn, List<GeoCoordinate> geometry) {
        this.coordinate = coordinate;
        this.turn = turn;
        this.geometry = geometry;
    }

    public GeoCoordinate getCoordinate() {
        return coordinate;
    }

    public Turn getTurn() {
        return turn;
    }

    public List<GeoCoordinate> getManeuverGeometry() {
        return geometry;
    }

    public GeoBoundingBox getBoundingBox() {
        return Route.boundingBoxOf(geometry);
    }
}
