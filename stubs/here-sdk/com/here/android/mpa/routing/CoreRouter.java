// Stand-in for the HERE SDK's com.here.android.mpa.routing.CoreRouter. There is no road graph: as on
// a street grid, the route goes from each waypoint to the next along a meridian, then along a
// parallel, in straight legs (one leg where the two are aligned). A second route, when the options
// ask for more than one, takes the two legs in the other order. Each waypoint and each corner is a
// Maneuver whose Turn comes from the change of heading there. The listener hears on the main thread.
package com.here.android.mpa.routing;

import android.os.Handler;
import android.os.Looper;

import com.here.android.mpa.common.GeoCoordinate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CoreRouter {

    /** Points closer than this to one another, in metres, are the same point. */
    private static final double SAME_POINT = 0.5;

    public void calculateRoute(RoutePlan routePlan, final Router.Listener<List<RouteResult>, RoutingError> listener) {
        final List<RouteResult> results = new ArrayList<>();
        final RoutingError error = calculate(routePlan, results);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onProgress(100);
                listener.onCalculateRouteFinished(results, error);
            }
        });
    }

    private static RoutingError calculate(RoutePlan routePlan, List<RouteResult> results) {
        List<GeoCoordinate> waypoints = new ArrayList<>();
        for (RouteWaypoint waypoint : routePlan.waypoints) {
            GeoCoordinate point = waypoint.coordinate;
            if (point == null || !(Math.abs(point.getLatitude()) <= 90) || !(Math.abs(point.getLongitude()) <= 180)) {
                return RoutingError.INVALID_PARAMETERS;
            }
            if (waypoints.isEmpty() || waypoints.get(waypoints.size() - 1).distanceTo(point) >= SAME_POINT) {
                waypoints.add(point);
            }
        }
        if (waypoints.size() < 2) {
            return RoutingError.INVALID_PARAMETERS;
        }

        int routeCount = Math.min(routePlan.routeOptions.routeCount, 2);
        for (int route = 0; route < Math.max(routeCount, 1); route++) {
            List<GeoCoordinate> points = new ArrayList<>();
            points.add(waypoints.get(0));
            boolean cornered = false;
            for (int i = 1; i < waypoints.size(); i++) {
                GeoCoordinate from = waypoints.get(i - 1);
                GeoCoordinate to = waypoints.get(i);
                GeoCoordinate corner = route == 0
                        ? new GeoCoordinate(to.getLatitude(), from.getLongitude())
                        : new GeoCoordinate(from.getLatitude(), to.getLongitude());
                if (corner.distanceTo(from) >= SAME_POINT && corner.distanceTo(to) >= SAME_POINT) {
                    points.add(corner);
                    cornered = true;
                }
                points.add(to);
            }
            results.add(new RouteResult(routeThrough(points, routePlan.routeOptions.transportMode)));
            if (!cornered) {
                // the other order gives the same route
                break;
            }
        }
        return RoutingError.NONE;
    }

    private static Route routeThrough(List<GeoCoordinate> points, RouteOptions.TransportMode transportMode) {
        List<Maneuver> maneuvers = new ArrayList<>();
        double length = 0;
        for (int i = 0; i < points.size(); i++) {
            GeoCoordinate point = points.get(i);
            List<GeoCoordinate> leg = i + 1 < points.size()
                    ? Collections.unmodifiableList(Arrays.asList(point, points.get(i + 1)))
                    : Collections.singletonList(point);
            Maneuver.Turn turn = Maneuver.Turn.UNDEFINED;
            if (i > 0 && i + 1 < points.size()) {
                turn = turnOf(bearing(point, points.get(i - 1)) - 180, bearing(point, points.get(i + 1)));
            }
            maneuvers.add(new Maneuver(point, turn, leg));
            if (i > 0) {
                length += points.get(i - 1).distanceTo(point);
            }
        }
        return new Route(Collections.unmodifiableList(maneuvers), Collections.unmodifiableList(points),
                (int) Math.round(length), transportMode);
    }

    /** Initial bearing from one point to another, in degrees clockwise from north. */
    private static double bearing(GeoCoordinate from, GeoCoordinate to) {
        double lat1 = Math.toRadians(from.getLatitude());
        double lat2 = Math.toRadians(to.getLatitude());
        double dLng = Math.toRadians(to.getLongitude() - from.getLongitude());
        double y = Math.sin(dLng) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLng);
        return Math.toDegrees(Math.atan2(y, x));
    }

    /** The turn from the heading in to the heading out; clockwise is to the right. */
    private static Maneuver.Turn turnOf(double headingIn, double headingOut) {
        double change = ((headingOut - headingIn) % 360 + 540) % 360 - 180;
        double angle = Math.abs(change);
        if (angle < 10) {
            return Maneuver.Turn.NO_TURN;
        }
        if (angle > 170) {
            return Maneuver.Turn.RETURN;
        }
        boolean right = change > 0;
        if (angle < 45) {
            return right ? Maneuver.Turn.LIGHT_RIGHT : Maneuver.Turn.LIGHT_LEFT;
        }
        if (angle < 135) {
            return right ? Maneuver.Turn.QUITE_RIGHT : Maneuver.Turn.QUITE_LEFT;
        }
        return right ? Maneuver.Turn.HEAVY_RIGHT : Maneuver.Turn.HEAVY_LEFT;
    }
}
