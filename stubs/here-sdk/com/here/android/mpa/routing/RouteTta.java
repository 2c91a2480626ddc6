// Stand-in for the HERE SDK's com.here.android.mpa.routing.RouteTta: the time to travel a route.
package com.here.android.mpa.routing;

public class RouteTta {

    private final int duration;

    RouteTta(int duration) {
        this.duration = duration;
    }

    /** In seconds. */
    public int getDuration() {
        return duration;
    }
}
