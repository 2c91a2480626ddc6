/*
 * Drives the route screen and the navigation screen it opens under Robolectric, against a local
 * ride server and a simulated paired bike. The setup signs a user in, pairs the bike, starts the
 * route service, builds the route screen for a fixed destination and feeds it one GPS fix, so each
 * test starts with the routes already loaded. Every fix goes through moveTo, which advances the
 * main looper's clock before it simulates a location. The tests check the shown distance and
 * duration, the map objects read by reflection, the one-byte commands the bike receives during
 * navigation, and lifecycle orders such as a fix that comes before the services connect or a pause
 * that comes before the first fix.
 */
package com.lanravik.cosmo_bike_android.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.here.android.mpa.common.GeoCoordinate;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.map.RouteService;
import com.lanravik.cosmo_bike_android.model.NavPosition;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathRouteActivityTest {
    /**
     * One address is used both for the simulated bike and for the profile's first bike, so the
     * commands read back from bike are the ones sent to the paired bike.
     */
    private static final String BIKE = "C0:51:00:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private RideApiServer server;
    private ProfileService.LocalBinder profile;
    private CosmoBike bike;
    private ActivityController<PathRouteActivity> routesController;
    private PathRouteActivity routes;

    /**
     * A signed-in user with a paired bike, at (48.85, 2.35), asks for a route to (48.86, 2.34),
     * north-west of him.
     */
    @Before
    public void searchDestination() throws Exception {
        // Each test gets a fresh server, which stopServer stops; the sign-in below talks to it, so
        // it has to start first.
        server = LocalServer.start(app);
        profile = TestServices.signIn(server, "rider@example.com", "secret1");
        bike = new CosmoBike(BIKE, "Cosmo");
        // Pairs the profile's first bike under the same address and name as the simulated bike,
        // then registers it, all before any screen is built.
        profile.connectCosmoBike1(BIKE, "Cosmo");
        profile.registerCosmoBike1();
        // as the home screen does: the route service outlives the screens bound to it
        app.startService(new Intent(app, RouteService.class));
        // The GPS provider is enabled before any screen exists, so the screens' positioning finds
        // it on when they start.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // setup runs create, start, postCreate, resume and visible; idling the main looper
        // afterwards lets posted work such as service binding finish before the first fix arrives.
        routesController = routeScreen().setup();
        routes = routesController.get();
        shadowOf(Looper.getMainLooper()).idle();
        moveTo(48.85, 2.35);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The route screen to (48.86, 2.34), not yet created. */
    private ActivityController<PathRouteActivity> routeScreen() {
        // The destination reaches the screen as a NavPosition under the SearchResult extra; each
        // call builds a new controller, so a test can make a second route screen next to the one
        // from setup.
        Intent intent = new Intent(app, PathRouteActivity.class)
                .putExtra("SearchResult", new NavPosition(new GeoCoordinate(48.86, 2.34)));
        return Robolectric.buildActivity(PathRouteActivity.class, intent);
    }

    /** A GPS fix 2 s after the last one (the positioning asks for one a second at most). */
    private void moveTo(double latitude, double longitude) {
        // Advancing the paused main looper by 2 s also moves the clock SystemClock reports, so the
        // elapsed-realtime stamp below is 2 s after the previous fix's and successive fixes stay
        // more than the requested second apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // The final idle runs the main-thread work the fix triggers, so assertions made after
        // moveTo already see its effects.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRoutesToTheDestinationAreDrawnAndTheFirstIsShown() {
        // The loading panel is hidden once the routes have arrived.
        assertEquals(View.GONE, routes.findViewById(R.id.loadingPanel).getVisibility());
        // north 1112 m, then west 732 m, at 15 km/h
        assertEquals("1.8", ((TextView) routes.findViewById(R.id.route_dest_distance)).getText().toString());
        // 1112 m plus 732 m is 1844 m, shown as 1.8 km; 1.844 km at 15 km/h takes about 0.123 h,
        // roughly 7.4 min, shown as 00:07.
        assertEquals("00:07", ((TextView) routes.findViewById(R.id.route_dest_duration)).getText().toString());
        // map and its mapObjects list are private fields, so reflection is the only way to count
        // what has been drawn.
        Object map = ReflectionHelpers.getField(routes, "map");
        List<?> drawn = ReflectionHelpers.getField(map, "mapObjects");
        // the destination marker and the two routes
        assertEquals(3, drawn.size());
    }

    @Test
    public void navigationSignalsTheLeftTurnInsideItsSockWhenTheSignalsAreAutomatic() {
        // Automatic signals are switched on before navigation starts, which is the case this test
        // covers.
        profile.setCosmoSignalLightAuto(true);
        routes.findViewById(R.id.nav_button).performClick();
        // Robolectric records started activities instead of launching them, so the test reads the
        // intent and builds the navigation screen itself.
        Intent next = shadowOf(routes).getNextStartedActivity();
        assertEquals(PathNavActivity.class.getName(), next.getComponent().getClassName());
        // The route screen is paused before the navigation screen is created, following the
        // platform's order when one screen opens another.
        routesController.pause();
        Robolectric.buildActivity(PathNavActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();

        // the left turn is at (48.86, 2.35): 100 m before it, 33 m before it, then 29 m past it
        moveTo(48.8591, 2.35);
        // 0.0009° of latitude is about 100 m, 0.0003° about 33 m, and 0.0004° of longitude at this
        // latitude about 29 m; the count is taken after the 100 m fix, so only what the next two
        // fixes send is checked.
        int before = bike.getCommands().size();
        moveTo(48.8597, 2.35);
        List<byte[]> commands = bike.getCommands();
        // The 33 m fix must add exactly one command, the single byte 0x12.
        assertEquals(before + 1, commands.size());
        assertArrayEquals(new byte[]{0x12}, commands.get(before));
        moveTo(48.86, 2.3496);
        commands = bike.getCommands();
        // Passing the turn adds a second command, the single byte 0x10, and nothing else.
        assertEquals(before + 2, commands.size());
        assertArrayEquals(new byte[]{0x10}, commands.get(before + 1));
    }

    @Test
    public void aShareTapAndAFixBeforeTheServicesConnectAreTaken() {
        // Only create runs here; start, postCreate and resume come after the fix below, which is
        // the order this test covers.
        ActivityController<PathRouteActivity> early = routeScreen().create();
        shadowOf(Looper.getMainLooper()).idle();
        // the map is ready: a fix comes before the screen's services connect
        moveTo(48.85, 2.35);
        early.start().postCreate(null).resume();
        ToggleButton share = early.get().findViewById(R.id.path_route_tracking_share);
        // The tap comes while the screen is resumed but not yet visible; the toggle must end up
        // unchecked.
        share.performClick();
        assertFalse(share.isChecked());
        early.visible();
        // After visible and an idle, the early fix must still have produced the routes: panel
        // hidden and the same 1.8 km as in setup.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, early.get().findViewById(R.id.loadingPanel).getVisibility());
        assertEquals("1.8", ((TextView) early.get().findViewById(R.id.route_dest_distance)).getText().toString());
    }

    @Test
    public void aPauseBeforeTheFirstFixStillBringsTheRoutes() {
        // A second route screen, separate from the one in setup, is paused and resumed before it
        // gets a fix of its own.
        ActivityController<PathRouteActivity> other = routeScreen().setup();
        shadowOf(Looper.getMainLooper()).idle();
        other.pause().resume();
        moveTo(48.85, 2.35);
        // The fix made after the resume still brings the routes.
        assertEquals(View.GONE, other.get().findViewById(R.id.loadingPanel).getVisibility());
    }

    @Test
    public void navigationStartsAgainAfterComingBackFromIt() {
        routes.findViewById(R.id.nav_button).performClick();
        Intent next = shadowOf(routes).getNextStartedActivity();
        routesController.pause();
        ActivityController<PathNavActivity> nav = Robolectric.buildActivity(PathNavActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Back on the navigation screen shows a dialog; its positive button is taken, then the
        // test tears the navigation screen down by hand.
        nav.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        nav.pause().stop().destroy();
        // Coming back to the route screen after navigation is the case under test; both the map
        // contents and the nav button are checked afterwards.
        routesController.resume();
        shadowOf(Looper.getMainLooper()).idle();

        Object map = ReflectionHelpers.getField(routes, "map");
        List<?> drawn = ReflectionHelpers.getField(map, "mapObjects");
        // the destination marker and the two routes, drawn once
        assertEquals(3, drawn.size());
        routes.findViewById(R.id.nav_button).performClick();
        // The nav button opens navigation again on the second try.
        assertEquals(PathNavActivity.class.getName(), shadowOf(routes).getNextStartedActivity().getComponent().getClassName());
    }
}
