/*
 * Drives the device-pairing screens end to end with simulated bikes and remotes. These devices
 * advertise under fixed addresses and record the commands they receive. open() builds each screen
 * and registers it for teardown. clickThrough() follows the intent a click starts, and pick()
 * waits out a scan and taps the single listed device. Together these helpers walk the same screen
 * chains a user would. The tests check the addresses stored in the profile, the connection state,
 * the titles on the result screen and the bytes sent to the remote. The @After method tears down
 * every registered screen before stopping the server.
 */
package com.lanravik.cosmo_bike_android.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.devices.CosmoRemote;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSetupScreensTest {
    /**
     * Addresses shared by the simulated devices and the profile getters, so a stored address can
     * be compared to the device that advertised it.
     */
    private static final String BIKE1 = "C0:51:00:00:00:01";
    private static final String BIKE2 = "C0:51:00:00:00:02";
    private static final String REMOTE = "C0:52:00:00:00:09";

    private RideApiServer server;
    private ProfileService.LocalBinder profile;
    /** Screens opened, closed after each test: their receivers live on in LocalBroadcastManager. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void signIn() throws Exception {
        server = LocalServer.start(RuntimeEnvironment.getApplication());
        profile = TestServices.signIn(server, "ann@example.com", "secret12");
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) {
            // Destroying each screen in lifecycle order lets it unregister before the next test
            // opens new screens on the same broadcast manager.
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        // The controller is recorded before the looper runs, so teardown still reaches it if that
        // first idle throws.
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Clicks the view and opens the screen the click starts. */
    private Activity clickThrough(Activity screen, int viewId) throws ClassNotFoundException {
        screen.findViewById(viewId).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Opens the started class with the very intent that was started, so its extras reach the
        // next screen; asSubclass throws if the target is not an Activity.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    /** Lets the scan run its time and picks the device listed under this name. */
    private static Intent pick(Activity scan, String name) {
        // Ten seconds of main-looper time is what these tests give a scan to finish before reading
        // its results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        ViewGroup list = scan.findViewById(R.id.result_view_layout);
        assertTrue(scan.findViewById(R.id.result_view).isShown());
        // Exactly one row is required, so a device that is listed twice fails here and not later.
        assertEquals(1, list.getChildCount());
        assertEquals(name, ((TextView) list.getChildAt(0).findViewById(R.id.device_name)).getText().toString());
        list.getChildAt(0).performClick();
        // Idling after the row click lets the connection and storage run before the started intent
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(scan).getNextStartedActivity();
    }

    @Test
    public void helmetBikePairedThroughScanAndPickReachesTheResultAndIsStored() throws Exception {
        CosmoBike bike = new CosmoBike(BIKE1, "Cosmo Bike");
        // The bike must advertise before the scan screen opens, or the scan finds nothing.
        bike.advertise();
        Activity setup = open(DeviceConnectionHomeActivity.class, null);
        // Path taken: setup home, then the pair button, then the helmet choice, which leads to the
        // scan screen.
        Activity where = clickThrough(setup, R.id.pair_button);
        Activity scan = clickThrough(where, R.id.helmet_button);

        Intent result = pick(scan, "Cosmo Bike");

        assertEquals(DeviceConnectionResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(BIKE1, profile.getCosmoBike1MacAddress());
        assertTrue(bike.isConnected());
        Activity done = open(DeviceConnectionResultActivity.class, result);
        // The result title is formatted with the helmet title, which shows that the helmet choice
        // made two screens earlier reached the result screen.
        assertEquals(done.getString(R.string.device_connection_result_cosmo_bike_title,
                done.getString(R.string.device_connection_result_cosmo_bike_helmet_title)),
                ((TextView) done.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void scanLaunchedAgainFromTheLaunchScreenListsEachBikeOnce() {
        new CosmoBike(BIKE1, "Cosmo Bike").advertise();
        // Built directly rather than through open(), so the test keeps the controller for a pause
        // and resume; it is added to screens by hand for teardown.
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup list = controller.get().findViewById(R.id.result_view_layout);
        View launch = controller.get().findViewById(R.id.launch_button);
        // The first scan starts from the launch button on the scan screen itself.
        launch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, list.getChildCount());

        // Back on the launch screen with no bike connected, the user scans again.
        controller.pause().resume();
        // After pause and resume with no bike connected, the launch button must be shown again so
        // the user can start a second scan.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(launch.isShown());
        launch.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The same list view is checked after the second scan, so rows from the first scan must
        // not be kept alongside the new ones.
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void remoteAddedGetsTheStoredBikeAddresses() throws Exception {
        // Both bikes are connected and registered, so their addresses are stored before the remote
        // is added.
        profile.connectCosmoBike1(BIKE1, "Cosmo Bike");
        profile.registerCosmoBike1();
        profile.connectCosmoBike2(BIKE2, "Cosmo Bike 2");
        profile.registerCosmoBike2();
        CosmoRemote remote = new CosmoRemote(REMOTE, "Cosmo Remote");
        remote.advertise();
        // Path taken: remote config, then the add-remote button, then the wake screen, then the
        // scan button.
        Activity config = open(CosmoRemoteConfigActivity.class, null);
        Activity wake = clickThrough(config, R.id.add_remote_button);
        Activity scan = clickThrough(wake, R.id.scan_button);

        Intent result = pick(scan, "Cosmo Remote");

        assertEquals(DeviceConnectionResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals(REMOTE, profile.getCosmoRemoteMacAddress());
        List<byte[]> commands = remote.getCommands();
        // Only the last command the remote received is compared, so any commands sent earlier in
        // pairing do not affect the result.
        assertArrayEquals(new byte[]{19, 1, 0, 0, 0, 0x51, (byte) 0xC0, 2, 0, 0, 0, 0x51, (byte) 0xC0}, commands.get(commands.size() - 1));
    }

    @Test
    public void sendToMyRemoteShowsTheRemoteConnectedOnceItHasRestarted() {
        profile.connectCosmoBike1(BIKE1, "Cosmo Bike");
        profile.connectCosmoRemote(REMOTE, "Cosmo Remote");
        // The remote is not advertised here; the test only reads the commands that reach it at its
        // stored address.
        CosmoRemote remote = new CosmoRemote(REMOTE, "Cosmo Remote");
        ExistingRemoteActivity existing = open(ExistingRemoteActivity.class, null);

        // The click handler is called directly with a null view, so it must not depend on the view
        // it is given.
        existing.onButtonClicked(null);
        // Two seconds covers the remote restarting and the result screen being started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertArrayEquals(new byte[]{17, 1, 0, 0, 0, 0x51, (byte) 0xC0}, remote.getCommands().get(0));
        Activity done = open(DeviceConnectionResultActivity.class, shadowOf(existing).getNextStartedActivity());
        assertEquals(done.getString(R.string.device_connection_result_cosmo_remote_title),
                ((TextView) done.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void sendToMyRemoteTappedBeforeTheServiceConnectsIsIgnored() {
        profile.connectCosmoBike1(BIKE1, "Cosmo Bike");
        profile.connectCosmoRemote(REMOTE, "Cosmo Remote");
        CosmoRemote remote = new CosmoRemote(REMOTE, "Cosmo Remote");
        // The screen is only created and started, not resumed, so its service connection has not
        // been made yet.
        ActivityController<ExistingRemoteActivity> controller = Robolectric.buildActivity(ExistingRemoteActivity.class).create().start();
        screens.add(controller);
        // Posting queues the tap on the main looper instead of running it at once; the test
        // expects that tap to be ignored.
        new Handler(Looper.getMainLooper()).post(() -> controller.get().onButtonClicked(null));

        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // No command may reach the remote from the early tap, even after two seconds of looper
        // time.
        assertTrue(remote.getCommands().isEmpty());
    }

    @Test
    public void tutorialSkipsBackToTheRemoteSetupOrAddsTheRemoteOnItsLastPage() throws Exception {
        Activity tutorial = clickThrough(open(CosmoRemoteConfigActivity.class, null), R.id.tutorial_button);
        // The carousel's first child is the view group that holds one child per tutorial page.
        ViewGroup pages = (ViewGroup) ((ViewGroup) tutorial.findViewById(R.id.custom_carousel_view)).getChildAt(0);
        pages.getChildAt(0).findViewById(R.id.next_carrousel_tutorial).performClick();
        pages.getChildAt(1).findViewById(R.id.next_carrousel_tutorial).performClick();
        // Two next taps move past the first two pages; idling lets the carousel settle before the
        // last page is read by child count.
        shadowOf(Looper.getMainLooper()).idle();
        View last = pages.getChildAt(pages.getChildCount() - 1);

        // The add button on the last page opens the remote connection screen.
        last.findViewById(R.id.tutorial_start_add).performClick();
        assertEquals(CosmoRemoteConnectionActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
        last.findViewById(R.id.custom_carousel_skip_tuto).performClick();
        // Skip on the last page only finishes the tutorial, which returns the user to the remote
        // setup screen below it.
        assertTrue(tutorial.isFinishing());
    }
}
