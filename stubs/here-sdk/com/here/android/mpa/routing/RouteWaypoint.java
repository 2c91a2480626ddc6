// Stand-in for the HERE SDK's com.here.android.mpa.routing.RouteWaypoint: a point a route goes
// through, a stop or only a via point.
package com.here.android.mpa.routing;

import com.here.android.mpa.common.GeoCoordinate;

public class RouteWaypoint {

    public enum Type {
        STOP_WAYPOINT, VIA_WAYPOINT
    }

    final GeoCoordinate coordinate;
    final Type type;

    public RouteWaypoint(GeoCoordinate coordinate) {
        this(coordinate, Type.STOP_WAYPOINT);
    }

    public RouteWaypoint(GeoCoordinate coordinate, Type type) {
        this.coordinate = coordinate;
        this.type = type;
    }
}
