// Stand-in for the HERE SDK's com.here.android.mpa.routing.RouteResult: one route found.
package com.here.android.mpa.routing;

public class RouteResult {

    private final Route route;

    RouteResult(Route route) {
        this.route = route;
    }

    public Route getRoute() {
        return route;
    }
}
