/*
 * Checks RouteService's route calculation and its turn queue. Robolectric binds the service, the
 * bound binder is kept, and its local broadcasts are recorded in order. Tests either ask the
 * binder to calculate bike routes or build a route directly with CoreRouter in routeThrough().
 * They then select that route and prepare navigation. Each getManeuverPlace() call then hands out
 * the next turn, and the call returns null once the turns run out. end() is called before a second
 * route is selected. The sock tests place points at measured distances from a turn by converting
 * metres to degrees.
 */
package com.lanravik.cosmo_bike_android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;
import com.here.android.mpa.mapping.MapRoute;
import com.here.android.mpa.routing.CoreRouter;
import com.here.android.mpa.routing.Route;
import com.here.android.mpa.routing.RoutePlan;
import com.here.android.mpa.routing.RouteResult;
import com.here.android.mpa.routing.RouteWaypoint;
import com.here.android.mpa.routing.Router;
import com.here.android.mpa.routing.RoutingError;
import com.lanravik.cosmo_bike_android.model.NavManeuver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RouteServiceTest {

    /** Metres in one degree of latitude. */
    private static final double METRES_PER_DEGREE = 111195.08;

    /**
     * Broadcast actions in the order they arrive, so the tests can assert both which broadcasts
     * came and how many.
     */
    private final List<String> actions = new ArrayList<>();
    private RouteService.LocalBinder binder;

    /** Binds the service as PathRouteActivity does and records its broadcasts. */
    @Before
    public void bind() {
        Application app = RuntimeEnvironment.getApplication();
        RouteService service = Robolectric.setupService(RouteService.class);
        // Registers the service's binder for this component, so the bindService call below
        // delivers that binder to the connection.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RouteService.class), service.onBind(null));
        app.bindService(new Intent(app, RouteService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Set only when the connection callback runs on the main looper, which is why
                // bind() idles before any test uses the binder.
                binder = (RouteService.LocalBinder) service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Only these three actions are recorded, so other broadcasts the service sends do not show
        // up in the lists compared below.
        IntentFilter filter = new IntentFilter(RouteService.CALCULATED_ROUTES_ACTION);
        filter.addAction(RouteService.ERROR_ROUTE_CALCULATION_ACTION);
        filter.addAction(RouteService.ROUTE_NAVIGATION_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, filter);
        // Delivers the service connection; without this idle the binder stays null when a test
        // starts.
        idle();
    }

    @Test
    public void bikeRoutesBetweenTwoPointsGiveTheTurnsToSignal() {
        binder.createBikeRoutes(new GeoCoordinate(48.85, 2.35), new GeoCoordinate(48.86, 2.36), 2);
        idle();

        // Exactly one broadcast, the success one, so a stray error broadcast would fail the test.
        assertEquals(Arrays.asList(RouteService.CALCULATED_ROUTES_ACTION), actions);
        // Copied into a list so the two routes can be read by index.
        List<MapObject> routes = new ArrayList<>(binder.getCalculatedRoutes());
        assertEquals(2, routes.size());
        // 0.01 degree north (1112 m), then 0.01 degree east at 48.86 N (732 m), or the other way
        Route northFirst = ((MapRoute) routes.get(0)).getRoute();
        Route eastFirst = ((MapRoute) routes.get(1)).getRoute();
        // 0.01 degree of latitude is 0.01 × 111195.08 ≈ 1112 m, and 0.01 degree of longitude at
        // 48.86 N is 1112 × cos 48.86° ≈ 732 m, so each route is about 1844 m, within 2 m.
        assertEquals(1844, northFirst.getLength(), 2);
        assertEquals(1844, eastFirst.getLength(), 2);

        binder.selectBikeRoute(northFirst);
        binder.prepareNavigation();
        NavManeuver turn = binder.getManeuverPlace();
        // Going north and then east is a right turn, taken at the corner (48.86, 2.35).
        assertEquals(RouteService.RIGHT_TURN, turn.getTurnDirection());
        assertEquals(48.86, turn.getNextManeuver().getCoordinate().getLatitude(), 1e-9);
        assertEquals(2.35, turn.getNextManeuver().getCoordinate().getLongitude(), 1e-9);
        // The route has one corner, so a second call finds the queue empty.
        assertNull(binder.getManeuverPlace());

        // Ends the first navigation before the other route is selected, so turns from the first
        // route are not queued with the new one.
        binder.end();
        binder.selectBikeRoute(eastFirst);
        binder.prepareNavigation();
        // Going east and then north is a left turn, again the only one on the route.
        assertEquals(RouteService.LEFT_TURN, binder.getManeuverPlace().getTurnDirection());
        assertNull(binder.getManeuverPlace());
    }

    @Test
    public void anImpossiblePlanSendsTheError() {
        // Latitude 91 lies outside the valid range of ±90, so no route can be planned.
        binder.createBikeRoutes(new GeoCoordinate(48.85, 2.35), new GeoCoordinate(91, 2.35), 2);
        idle();

        assertEquals(Arrays.asList(RouteService.ERROR_ROUTE_CALCULATION_ACTION), actions);
        // A failed calculation leaves no routes behind for the screen to draw.
        assertTrue(binder.getCalculatedRoutes().isEmpty());
    }

    @Test
    public void navigationQueuesTheLeftAndRightTurnsInOrder() {
        // north, right turn east, left turn north, straight on north, left turn west
        Route route = routeThrough(new GeoCoordinate(48.85, 2.35), new GeoCoordinate(48.86, 2.35),
                new GeoCoordinate(48.86, 2.36), new GeoCoordinate(48.87, 2.36),
                new GeoCoordinate(48.88, 2.36), new GeoCoordinate(48.88, 2.35));
        binder.selectBikeRoute(route);
        binder.prepareNavigation();

        // The straight-on point at (48.87, 2.36) is not queued, so five legs give three turns:
        // right, left, left.
        String[] directions = {RouteService.RIGHT_TURN, RouteService.LEFT_TURN, RouteService.LEFT_TURN};
        double[][] places = {{48.86, 2.35}, {48.86, 2.36}, {48.88, 2.36}};
        for (int i = 0; i < directions.length; i++) {
            NavManeuver turn = binder.getManeuverPlace();
            assertEquals(directions[i], turn.getTurnDirection());
            assertEquals(places[i][0], turn.getNextManeuver().getCoordinate().getLatitude(), 1e-9);
            assertEquals(places[i][1], turn.getNextManeuver().getCoordinate().getLongitude(), 1e-9);
        }
        // After the last queued turn the queue is empty.
        assertNull(binder.getManeuverPlace());
    }

    @Test
    public void theSockLiesOnTheLastThirtyMetresBeforeTheTurn() {
        binder.selectBikeRoute(routeThrough(new GeoCoordinate(48.85, 2.35), new GeoCoordinate(48.86, 2.35),
                new GeoCoordinate(48.86, 2.36)));
        binder.prepareNavigation();
        // The route's only turn, at the corner where the northward leg meets the eastward one.
        NavManeuver turn = binder.getManeuverPlace();

        GeoCoordinate at = new GeoCoordinate(48.86, 2.35);
        // At the turn point itself both checks hold.
        assertTrue(turn.isInSock(at));
        assertTrue(turn.isInNewSock(at));
        // 20 m back along the approach leg is inside, while 40 m back is outside, which fits a
        // zone 30 m long.
        assertTrue(turn.isInSock(beforeTurn(20, 0)));
        assertTrue(turn.isInNewSock(beforeTurn(20, 1)));
        assertFalse(turn.isInSock(beforeTurn(40, 0)));
        assertFalse(turn.isInNewSock(beforeTurn(40, 1)));
        // Ten metres to the side of the approach leg is outside both zones, even at 20 m before
        // the turn.
        assertFalse(turn.isInSock(beforeTurn(20, 10)));
        assertFalse(turn.isInNewSock(beforeTurn(20, 10)));
    }

    /** A point south of the turn at (48.86, 2.35) on the leg that reaches it, and east of that leg. */
    private static GeoCoordinate beforeTurn(double metresBefore, double metresBeside) {
        // Moving south by metres/111195.08 degrees; for 20 m that is about 0.00018 degree.
        double latitude = 48.86 - metresBefore / METRES_PER_DEGREE;
        // A degree of longitude shrinks with cos(latitude): at 48.86 N it is about 73175 m, so 10
        // m east is about 0.000137 degree.
        return new GeoCoordinate(latitude,
                2.35 + metresBeside / (METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude))));
    }

    private static Route routeThrough(GeoCoordinate... points) {
        RoutePlan plan = new RoutePlan();
        for (GeoCoordinate point : points) {
            plan.addWaypoint(new RouteWaypoint(point));
        }
        // One-element array so the anonymous listener can hand the route back to this method.
        final Route[] route = new Route[1];
        new CoreRouter().calculateRoute(plan, new Router.Listener<List<RouteResult>, RoutingError>() {
            @Override
            public void onProgress(int percent) {
            }

            @Override
            public void onCalculateRouteFinished(List<RouteResult> results, RoutingError error) {
                // Takes the first result and assumes the calculation succeeded with at least one
                // route.
                route[0] = results.get(0).getRoute();
            }
        });
        // The listener runs on the main looper, so this idle has to run first or the method
        // returns null.
        idle();
        return route[0];
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
