// Stand-in for the HERE SDK's com.here.android.mpa.routing.RoutingError: how a route calculation
// ended.
package com.here.android.mpa.routing;

public enum RoutingError {
    NONE,
    /** The plan has fewer than two distinct waypoints, or a waypoint off the globe. */
    INVALID_PARAMETERS
}
