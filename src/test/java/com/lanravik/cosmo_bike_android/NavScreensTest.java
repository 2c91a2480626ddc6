/*
 * Robolectric tests that drive the app's home, device-control, tutorial and light screens against
 * a LocalServer and against CosmoBike and CosmoRemote objects the tests control. Before each test,
 * signedInWithABike starts a fresh server, signs a user in, calls Phone.setUp, and connects and
 * registers a bike at BIKE as bike 1. stopServer shuts the server afterwards. Tests wait for work
 * off the main thread with LocalServer.idleUntil, then idle the main looper so that posted UI
 * updates land before the asserts. The helpers rename, update and shownPage act on views inside a
 * screen's blocks.
 */
package com.lanravik.cosmo_bike_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.connection.ConnectionHomeActivity;
import com.lanravik.cosmo_bike_android.control.DeviceControlActivity;
import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.devices.CosmoRemote;
import com.lanravik.cosmo_bike_android.light.LightDetailActivity;
import com.lanravik.cosmo_bike_android.light.RemoteTutorialActivity;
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

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.List;

/** The screens of a signed-in user with a paired bike, started as the app starts them. */
@RunWith(RobolectricTestRunner.class)
public class NavScreensTest {
    /**
     * The same address is used for the CosmoBike object and for the profile's registration, so the
     * two must match.
     */
    private static final String BIKE = "C0:51:00:00:00:01";
    private static final String REMOTE = "C0:52:00:00:00:09";

    private final Application app = RuntimeEnvironment.getApplication();
    private RideApiServer server;
    private ProfileService.LocalBinder profile;
    private CosmoBike bike;

    @Before
    public void signedInWithABike() throws Exception {
        server = LocalServer.start(app);
        profile = TestServices.signIn(server, "ana@example.com", "secret12");
        // Permissions, Bluetooth LE and GPS are set up before any bike object or screen exists.
        Phone.setUp();
        bike = new CosmoBike(BIKE, "Cosmo");
        profile.connectCosmoBike1(BIKE, "Cosmo");
        profile.registerCosmoBike1();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void homeShowsTheServerTotalsAndTheConnectedBike() {
        // One ride from yesterday with 12500.0 and 3725 gives the totals checked below: 12500 m
        // shows as "12.5 km", and 3725 s is 1 h 2 min 5 s, shown as "01:02:05".
        server.addRide(server.user("ana@example.com"), OffsetDateTime.now().minusDays(1), 12500.0, 3725, 12.1);
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        final TextView distance = home.findViewById(R.id.home_cumulated_distance);
        // The distance reads "--" until the server's totals arrive. Waiting for it to change, then
        // idling the looper, flushes the remaining posted updates.
        LocalServer.idleUntil(() -> !"--".equals(distance.getText().toString()));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(home.isFinishing());
        assertEquals("12.5 km", distance.getText().toString());
        assertEquals("01:02:05", ((TextView) home.findViewById(R.id.home_cumulated_duration)).getText().toString());
        assertEquals(app.getString(R.string.device_connected),
                ((TextView) home.findViewById(R.id.cosmo1_connected_label)).getText().toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cosmo1_connected_img).getVisibility());
    }

    @Test
    public void controlSendsALeftSignalAndShowsTheBikeState() {
        DeviceControlActivity control = Robolectric.buildActivity(DeviceControlActivity.class).setup().get();
        LocalServer.idleUntil(bike::isConnected);
        shadowOf(Looper.getMainLooper()).idle();
        // Commands sent while connecting are counted first, so the signal's command is found at
        // index sent, whatever came before it.
        int sent = bike.getCommands().size();

        ToggleButton left = control.findViewById(R.id.nav_left_signal);
        left.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The click must produce exactly the next command written to the bike: the single byte
        // shown.
        assertArrayEquals(new byte[]{0x12}, bike.getCommands().get(sent));

        bike.setBattery(64);
        // After the bike reports this state, the screen follows the bike rather than the click.
        // Left is unchecked, right is checked, the light-mode label is mode 2, and battery 64
        // reads "64%".
        bike.setState(1, 0, 0, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(left.isChecked());
        assertTrue(((ToggleButton) control.findViewById(R.id.nav_right_signal)).isChecked());
        assertEquals(app.getString(R.string.device_control_light_mode_2),
                ((TextView) control.findViewById(R.id.device_control_light_mode)).getText().toString());
        assertEquals(app.getString(R.string.device_connected),
                ((TextView) control.findViewById(R.id.cosmo1_status)).getText().toString());
        assertEquals("64%", ((TextView) control.findViewById(R.id.cosmo_1_batt_value)).getText().toString());
    }

    @Test
    public void logOutFromTheMenuLeadsToTheConnectionScreenWithNoUserStored() {
        Home2Activity home = Robolectric.buildActivity(Home2Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The logout item must start the connection screen, finish home and leave the profile with
        // no user.
        shadowOf(home).clickMenuItem(R.id.menu_logout);

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ConnectionHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(home.isFinishing());
        assertFalse(profile.isUserConnected());
    }

    @Test
    public void remoteTutorialPagesThroughItsThreePages() {
        RemoteTutorialActivity tutorial = Robolectric.buildActivity(RemoteTutorialActivity.class).setup().get();
        // The carousel view's first child is its ViewPager.
        ViewPager pager = (ViewPager) ((ViewGroup) tutorial.findViewById(R.id.custom_carousel_view)).getChildAt(0);
        // Pages 0 and 1 hide the start button, and each next click moves the pager one place. Two
        // rounds reach page 2, the last of three, where start shows and next is gone.
        for (int page = 0; page < 2; page++) {
            View shown = shownPage(pager);
            assertEquals(View.GONE, shown.findViewById(R.id.tutorial_start_add).getVisibility());
            shown.findViewById(R.id.next_carrousel_tutorial).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(page + 1, pager.getCurrentItem());
        }
        View last = shownPage(pager);
        assertEquals(View.VISIBLE, last.findViewById(R.id.tutorial_start_add).getVisibility());
        assertEquals(View.GONE, last.findViewById(R.id.next_carrousel_tutorial).getVisibility());
    }

    @Test
    public void lightsRenameBothBikesOneAfterTheOther() {
        // The second bike is registered as bike 2 before the screen is built, and the screen waits
        // until both bikes are connected.
        CosmoBike bike2 = new CosmoBike("C0:51:00:00:00:03", "Cosmo 2");
        profile.connectCosmoBike2(bike2.getAddress(), "Cosmo 2");
        profile.registerCosmoBike2();
        LightDetailActivity lights = Robolectric.buildActivity(LightDetailActivity.class).setup().get();
        LocalServer.idleUntil(() -> bike.isConnected() && bike2.isConnected());

        // The renames run one after the other. Each one idles until its block has come back, so
        // the second rename does not hit a restarting screen.
        rename(lights.findViewById(R.id.light_detail_cosmo_bike1), "Helmet");
        rename(lights.findViewById(R.id.light_detail_cosmo_bike2), "Seat");

        assertEquals("Helmet", profile.getCosmoBike1Name());
        assertEquals("Seat", profile.getCosmoBike2Name());
    }

    /** Renames the light of this block, which restarts, and lets it come back. */
    private static void rename(View block, String name) {
        // Idling first lets the block's views settle before the clicks.
        shadowOf(Looper.getMainLooper()).idle();
        View edit = block.findViewById(R.id.light_detail_cosmo_bloc_edit);
        // The same edit button is clicked before and after setting the text.
        edit.performClick();
        ((EditText) block.findViewById(R.id.light_detail_cosmo_bloc_name_edit)).setText(name);
        edit.performClick();
        // Two seconds of main-looper time let the block restart and the profile store the name
        // before the next step.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void lightsUpdateTheBikeFirmwareThroughItsBootloader() throws Exception {
        // The server offers BIKE version 1.3.0, which is what makes the update button show once
        // the bike is connected.
        server.putSoftVersion("BIKE", "1.3.0");
        LightDetailActivity lights = Robolectric.buildActivity(LightDetailActivity.class).setup().get();
        final View block = lights.findViewById(R.id.light_detail_cosmo_bike1);
        // update(block) is checked for null because the button may not be in the block yet.
        LocalServer.idleUntil(() -> bike.isConnected() && update(block) != null && update(block).getVisibility() == View.VISIBLE);

        update(block).performClick();
        // The download lands in the app's files as "BIKE_1.3.0.zip". After 3 s of looper time, the
        // progress text is read from the latest dialog.
        LocalServer.idleUntil(lights.getFileStreamPath("BIKE_1.3.0.zip")::exists);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        final TextView status = ShadowDialog.getLatestDialog().findViewById(R.id.progressbar_file_text);
        final String completed = app.getString(R.string.lights_details_popup_update_completed);
        LocalServer.idleUntil(() -> completed.equals(status.getText().toString()));

        // The last firmware-version broadcast must report "1.3.0" with the bike connected again,
        // and the update button must then be gone.
        List<Intent> versions = TestServices.broadcasts(CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(bike.isConnected());
        assertEquals("1.3.0", versions.get(versions.size() - 1).getStringExtra(CosmoBikeBleService.DATA));
        assertEquals(View.GONE, update(block).getVisibility());
    }

    @Test
    public void lightsUpdateTakesOnlyTheBikeFirmwareAndOutlivesTheScreenRecreated() throws Exception {
        server.putSoftVersion("BIKE", "1.3.0");
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        profile.connectCosmoRemote(REMOTE, "Remote");
        ActivityController<LightDetailActivity> screen = Robolectric.buildActivity(LightDetailActivity.class).setup();
        final View block = screen.get().findViewById(R.id.light_detail_cosmo_bike1);
        // Bike, remote and the update button must all be ready before the remote is dropped.
        LocalServer.idleUntil(() -> remote.isConnected() && bike.isConnected() && update(block).getVisibility() == View.VISIBLE);
        // This list is taken before the update and read again on each poll below.
        List<Intent> versions = TestServices.broadcasts(CosmoBikeBleService.DEVICE_BIKE1_FIRMWARE_VERSION);

        // The remote drops out just before the bike leaves for its bootloader.
        remote.dropLink();
        // The update starts just after the remote's link drops.
        update(block).performClick();
        LocalServer.idleUntil(app.getFileStreamPath("BIKE_1.3.0.zip")::exists);
        // Recreating the screen mid-update destroys and rebuilds the activity, and the update must
        // still reach the bike.
        screen.recreate();
        LocalServer.idleUntil(() -> {
            // Each poll advances the main looper by 100 ms, so posted steps keep running while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return bike.isConnected() && !versions.isEmpty()
                    && "1.3.0".equals(versions.get(versions.size() - 1).getStringExtra(CosmoBikeBleService.DATA));
        });
        // No remote firmware file may appear, so only the bike's firmware was fetched.
        assertFalse(app.getFileStreamPath("REMOTE_1.1.zip").exists());
    }

    @Test
    public void lightsRemovedAndPairedAgainShowOneBlockEach() throws Exception {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        profile.connectCosmoRemote(REMOTE, "Remote");
        // The services are bound directly, to reconnect the devices as the pairing screens would.
        CosmoBikeBleService.LocalBinder bikes = TestServices.bind(CosmoBikeBleService.class);
        CosmoBikeRemoteBleService.LocalBinder remotes = TestServices.bind(CosmoBikeRemoteBleService.class);
        ActivityController<LightDetailActivity> screen = Robolectric.buildActivity(LightDetailActivity.class).setup();
        LocalServer.idleUntil(() -> bike.isConnected() && remote.isConnected());
        ViewGroup bikeSlot = screen.get().findViewById(R.id.light_detail_cosmo_bike1);
        ViewGroup remoteSlot = screen.get().findViewById(R.id.light_detail_cosmo_remote);
        bikeSlot.findViewById(R.id.light_detail_remove).performClick();
        remoteSlot.findViewById(R.id.light_detail_remove).performClick();
        // Real time passes here for work off the main thread, before waiting for both devices to
        // disconnect.
        Thread.sleep(1500);
        LocalServer.idleUntil(() -> !bike.isConnected() && !remote.isConnected());

        // Both are paired again on the pairing screens, then the user comes back.
        screen.pause();
        // Reconnecting while the screen is paused and updating the profile lets resume rebuild the
        // blocks from the new state.
        bikes.connectCosmoBike1(BIKE);
        remotes.connect(REMOTE);
        LocalServer.idleUntil(() -> bike.isConnected() && remote.isConnected());
        profile.connectCosmoBike1(BIKE, "Cosmo");
        profile.connectCosmoRemote(REMOTE, "Remote");
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();

        // Each slot must hold exactly one child, so resume must not add a second block.
        assertEquals(1, bikeSlot.getChildCount());
        assertEquals(1, remoteSlot.getChildCount());
    }

    @Test
    public void remoteInfoAndUpdateTappedWhileItsRenameWaitsDoNotCrash() {
        CosmoRemote remote = new CosmoRemote(REMOTE, "Remote");
        profile.connectCosmoRemote(REMOTE, "Remote");
        LightDetailActivity lights = Robolectric.buildActivity(LightDetailActivity.class).setup().get();
        LocalServer.idleUntil(remote::isConnected);
        View block = lights.findViewById(R.id.light_detail_cosmo_remote);
        View edit = block.findViewById(R.id.light_detail_remote_bloc_edit);
        // The remote is renamed, and info and update are tapped at once, with no idling while the
        // rename is still pending.
        edit.performClick();
        ((EditText) block.findViewById(R.id.light_detail_remote_bloc_name_edit)).setText("Handlebar");
        edit.performClick();

        block.findViewById(R.id.light_detail_info).performClick();
        update(block).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // The test passes only if nothing threw and the pending rename still reached the profile.
        assertEquals("Handlebar", profile.getCosmoRemoteName());
    }

    private static View update(View block) {
        return block.findViewById(R.id.light_detail_softupdate_device);
    }

    /** The carousel page at the pager's current place. */
    private static View shownPage(ViewPager pager) {
        // The shown page is the child whose left edge is currentItem times the pager's width: with
        // width 480 and item 1, the child at left 480. Matching by position does not depend on the
        // children's order.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
                return child;
            }
        }
        // No child at that offset fails the test.
        throw new AssertionError("No page at " + pager.getCurrentItem());
    }
}
