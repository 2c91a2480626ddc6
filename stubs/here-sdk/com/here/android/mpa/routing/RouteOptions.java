// Stand-in for the HERE SDK's com.here.android.mpa.routing.RouteOptions: how to travel, and how many
// routes to find.
package com.here.android.mpa.routing;

public class RouteOptions {

    public enum TransportMode {
        /** 15 km/h */
        BICYCLE(15 / 3.6),
        /** 5 km/h */
        PEDESTRIAN(5 / 3.6);

        /** Metres per second. */
        final double speed;

        TransportMode(double speed) {
            this.speed = speed;
        }
    }

    TransportMode transportMode = TransportMode.BICYCLE;
    int routeCount = 1;

    public void setTransportMode(TransportMode transportMode) {
        this.transportMode = transportMode;
    }

    public void setRouteCount(int routeCount) {
        this.routeCount = routeCount;
    }
}
