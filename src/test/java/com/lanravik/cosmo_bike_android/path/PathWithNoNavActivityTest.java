/*
 * Runs a ride without navigation end to end under Robolectric: a signed-in user with a paired bike
 * and one location-sharing contact starts a ride from the path home screen, and the tests check
 * what reaches the local server, the bike and the notification area. Setup waits for the
 * START_TRACKING_DATA broadcast, so every test begins with one ride already created on the server.
 * GPS fixes come through moveTo, which advances the main looper 2 s before each fix, and
 * server-side results are awaited with LocalServer.idleUntil on broadcast lists or on the server's
 * records. The tests cover position upload and the stop summary, bike commands and crashes,
 * destruction mid-ride, broadcast handling after a pause, starting a ride again, and the back
 * dialog on a screen built without an intent.
 */
package com.lanravik.cosmo_bike_android.path;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.crash.CrashActivity;
import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.map.ForegroundService;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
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
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PathWithNoNavActivityTest {
    /**
     * The same address is given to the simulated bike and to the profile's first bike, so
     * bike.getCommands shows what the ride screen sends to it.
     */
    private static final String BIKE = "C0:51:00:00:00:01";

    private final Application app = RuntimeEnvironment.getApplication();
    private RideApiServer server;
    private CosmoBike bike;
    private ActivityController<PathWithNoNavActivity> rideController;
    private PathWithNoNavActivity ride;

    /** A signed-in user with a paired bike starts a ride from the path home screen. */
    @Before
    public void startRide() throws Exception {
        server = LocalServer.start(app);
        ProfileService.LocalBinder profile = TestServices.signIn(server, "rider@example.com", "secret1");
        bike = new CosmoBike(BIKE, "Cosmo");
        profile.connectCosmoBike1(BIKE, "Cosmo");
        profile.registerCosmoBike1();
        // One contact with location sharing on, together with the user's own tracking sharing
        // below, is what the SMS assertion in positionsAndTheStopSummaryReachTheServer relies on.
        Contact follower = new Contact();
        follower.setPhone("+33612345678");
        follower.setLocationShared(true);
        profile.reloadContacts(Arrays.asList(follower));
        profile.setUserSharingTracking(true);
        // The GPS provider is enabled before the home and ride screens are built.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        ActivityController<PathHomeActivity> homeController = Robolectric.buildActivity(PathHomeActivity.class).setup();
        // The ride is started as a user does, from the home screen's start button; Robolectric
        // only records the intent, which is checked and then used to build the ride screen.
        homeController.get().findViewById(R.id.path_home_start).performClick();
        Intent next = shadowOf(homeController.get()).getNextStartedActivity();
        assertEquals(PathWithNoNavActivity.class.getName(), next.getComponent().getClassName());
        // The home screen is paused before the ride screen is created, in the platform's order.
        homeController.pause();
        // The broadcast list is created before the ride screen is set up, so the
        // START_TRACKING_DATA sent while it starts is not missed; the wait on it means the ride
        // exists on the server when each test begins.
        List<Intent> started = TestServices.broadcasts(CosmoBikeRestService.START_TRACKING_DATA);
        rideController = Robolectric.buildActivity(PathWithNoNavActivity.class, next).setup();
        ride = rideController.get();
        LocalServer.idleUntil(() -> started.size() == 1);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A GPS fix 2 s after the last one (the positioning asks for one a second at most). */
    private void moveTo(double latitude, double longitude) {
        moveTo(latitude, longitude, Double.NaN);
    }

    /** The same, at that altitude in metres (NaN: the fix has none). */
    private void moveTo(double latitude, double longitude, double altitude) {
        // Advancing the paused main looper by 2 s also moves SystemClock, so each fix is stamped 2
        // s after the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // setAltitude also marks the fix as having an altitude, so skipping it for NaN leaves
        // hasAltitude false.
        if (!Double.isNaN(altitude)) {
            location.setAltitude(altitude);
        }
        location.setSpeed(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.simulateLocation(location);
        // The idle runs the main-thread work the fix triggers before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the ride's notification, null when none shows. */
    private CharSequence rideNotification() {
        // The lookup is by the foreground service's notification id, so once that notification is
        // removed this returns null.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(ForegroundService.NOTIFICATION_ID);
        return notification == null ? null : shadowOf(notification).getContentText();
    }

    @Test
    public void positionsAndTheStopSummaryReachTheServer() {
        // The ride notification is already up right after setup.
        assertEquals("Your ride is being recorded", rideNotification());
        // The ride created during setup is the user's first on the server, and its positions and
        // summary are read from this object as they arrive.
        RideApiServer.Ride track = server.rides(server.user("rider@example.com")).get(0);
        // Collected before the fixes so each upload broadcast is counted; one broadcast is awaited
        // per fix.
        List<Intent> sent = TestServices.broadcasts(CosmoBikeRestService.TRACKING_DATA);
        moveTo(48.85, 2.35);
        LocalServer.idleUntil(() -> sent.size() == 1);
        moveTo(48.851, 2.35);
        LocalServer.idleUntil(() -> sent.size() == 2);
        assertEquals(2, track.positions.size());
        // The location-sharing contact from setup gets an SMS, and its text carries this ride's
        // tracking token.
        LocalServer.idleUntil(() -> !server.sms().isEmpty());
        assertEquals("+33612345678", server.sms().get(0).to);
        assertTrue(server.sms().get(0).text.contains(track.trackingToken));
        // 0.001° of latitude is about 111.2 m, shown on screen as 0.1 km.
        assertEquals("0.1", ((TextView) ride.findViewById(R.id.path_no_nav_distance)).getText().toString());

        // Stop asks for confirmation; the positive button accepts it, which sends the summary to
        // the server.
        ride.findViewById(R.id.path_no_nav_stop_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(() -> track.summary != null);
        // The summary distance is those same 111.2 m, within 0.1 m.
        assertEquals(111.2, track.summary.get("distanceInMeter").getAsDouble(), 0.1);
        // After the stop the notification is gone and the next started screen is the home screen.
        assertNull(rideNotification());
        assertEquals(Home2Activity.class.getName(), shadowOf(ride).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLeftSignalReachesTheBikeAndItsCrashOpensTheCrashScreen() {
        moveTo(48.85, 2.35);
        // Once the first fix is handled, the first bike's battery reads 100%.
        assertEquals("100%", ((TextView) ride.findViewById(R.id.path_cosmo_1_batt_value)).getText().toString());
        ride.findViewById(R.id.path_no_nav_left_signal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<byte[]> commands = bike.getCommands();
        // The newest command the bike received after the left signal tap is the single byte 0x12.
        assertArrayEquals(new byte[]{0x12}, commands.get(commands.size() - 1));

        // A crash reported by the bike starts the crash screen with this ride's server id and a
        // non-null last location.
        bike.crash();
        shadowOf(Looper.getMainLooper()).idle();

        Intent crash = shadowOf(ride).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), crash.getComponent().getClassName());
        String trackingId = server.rides(server.user("rider@example.com")).get(0).id;
        assertEquals(trackingId, crash.getStringExtra("TRACKING_ID"));
        assertNotNull(crash.getSerializableExtra("LAST_LOCATION"));
    }

    @Test
    public void theScreenDestroyedMidRideSendsTheSummaryWithTheRideAltitudes() {
        RideApiServer.Ride track = server.rides(server.user("rider@example.com")).get(0);
        // Two fixes at 120 m and 150 m of altitude; destroying the screen without a stop must
        // still send a summary whose minimum and maximum are those two values.
        moveTo(48.85, 2.35, 120);
        moveTo(48.851, 2.35, 150);
        rideController.pause().stop().destroy();
        LocalServer.idleUntil(() -> track.summary != null);
        assertEquals(120, track.summary.get("minAltitude").getAsDouble(), 0.1);
        assertEquals(150, track.summary.get("maxAltitude").getAsDouble(), 0.1);
    }

    @Test
    public void eachBroadcastIsHandledOnceAfterAPauseMidRide() {
        // bike 2 is not paired: its battery still shows
        Intent battery = new Intent(CosmoBikeBleService.DEVICE_BIKE2_BATTERY_ACTION).putExtra(CosmoBikeBleService.BATTERY_DATA, 80);
        // Sent through the local broadcast manager, the channel the screen's receivers listen on.
        LocalBroadcastManager.getInstance(app).sendBroadcast(battery);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("80%", ((TextView) ride.findViewById(R.id.path_cosmo_2_batt_value)).getText().toString());

        // After a pause and resume one crash must start the crash screen once:
        // getNextStartedActivity removes the intent it returns, so a duplicate start would make
        // the second read non-null.
        rideController.pause().resume();
        bike.crash();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CrashActivity.class.getName(), shadowOf(ride).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(ride).getNextStartedActivity());
    }

    @Test
    public void aRideStartedAgainAfterAStopRecordsItsPositionsAndTime() {
        RideApiServer.User user = server.user("rider@example.com");
        // Listening starts before the stop tap so the stop broadcast is caught.
        List<Intent> stopped = TestServices.broadcasts(CosmoBikeRestService.STOP_TRACKING_DATA);
        ride.findViewById(R.id.path_no_nav_stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(() -> stopped.size() == 1);
        // the home screen shows, then back to the ride screen
        rideController.pause();
        // A fresh START_TRACKING_DATA list is created between pause and resume; resuming must
        // start a new ride and send exactly one such broadcast.
        List<Intent> started = TestServices.broadcasts(CosmoBikeRestService.START_TRACKING_DATA);
        rideController.resume();
        LocalServer.idleUntil(() -> started.size() == 1);
        // The restarted ride is the second in the server's list for this user.
        RideApiServer.Ride second = server.rides(user).get(1);
        moveTo(48.85, 2.35);
        LocalServer.idleUntil(() -> second.positions.size() == 1);

        ride.findViewById(R.id.path_no_nav_stop_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LocalServer.idleUntil(() -> second.summary != null);
        // moveTo advanced the clock by 2 s before its fix, so the restarted ride lasted at least 2
        // s.
        assertTrue(second.summary.get("durationInSecond").getAsLong() >= 2);
    }

    @Test
    public void resumingTheRideBeforeTheMapIsReadyKeepsTheScreen() {
        // Built without an intent and brought only to resume, never made visible.
        ActivityController<PathWithNoNavActivity> early = Robolectric.buildActivity(PathWithNoNavActivity.class).create().start().postCreate(null).resume();
        early.get().onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(early.get().isFinishing());
        // its receiver would outlive the test
        early.pause().stop().destroy();
    }
}
