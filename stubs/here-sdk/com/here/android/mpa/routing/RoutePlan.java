// Stand-in for the HERE SDK's com.here.android.mpa.routing.RoutePlan: the waypoints of a route, in
// order, and its options.
package com.here.android.mpa.routing;

import java.util.ArrayList;
import java.util.List;

public class RoutePlan {

    final List<RouteWaypoint> waypoints = new ArrayList<>();
    RouteOptions routeOptions = new RouteOptions();

    public void setRouteOptions(RouteOptions routeOptions) {
        this.routeOptions = routeOptions;
    }

    public void addWaypoint(RouteWaypoint waypoint) {
        waypoints.add(waypoint);
    }
}
