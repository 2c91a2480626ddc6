// Stand-in for the HERE SDK's com.here.android.mpa.routing.Route: a route that CoreRouter made,
// with its maneuvers, length and travel time.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.util.List;

public class Route {

    public enum TrafficPenaltyMode {
        OPTIMAL
    }

    private final List<Maneuver> maneuvers;
    private final List<GeoCoordinate> points;
    private final int length;
    private final RouteOptions.TransportMode transportMode;

    Route(List<Maneuver> maneuvers, List<GeoCoordinate> points, int length, RouteOptions.TransportMode transportMode) {
        this.maneuvers = maneuvers;
        this.points = points;
        this.length = length;
        this.transportMode = transportMode;
    }

    public List<Maneuver> getManeuvers() {
        return maneuvers;
    }

    /** In metres. */
    public int getLength() {
        return length;
    }

    /** The whole route's length at the transport mode's speed; there is no traffic here to add. */
    public RouteTta getTta(TrafficPenaltyMode trafficPenaltyMode, int subleg) {
        return new RouteTta((int) Math.round(length / transportMode.speed));
    }

    public GeoBoundingBox getBoundingBox() {
        return boundingBoxOf(points);
    }

    static GeoBoundingBox boundingBoxOf(List<GeoCoordinate> points) {
        double north = -90, south = 90, west = 180, east = -180;
        for (GeoCoordinate point : points) {
            north = Math.max(north, point.getLatitude());
            south = Math.min(south, point.getLatitude());
            west = Math.min(west, point.getLongitude());
            east = Math.max(east, point.getLongitude());
        }
        return new GeoBoundingBox(new GeoCoordinate(north, west), new GeoCoordinate(south, east));
    }
}
