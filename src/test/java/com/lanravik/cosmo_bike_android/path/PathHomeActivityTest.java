/*
 * Tests the ride home screen against a local server seeded with rides for a signed-in user. The
 * first test waits for the last ride's figures to replace their placeholders. It then turns
 * tracking sharing on and checks that the server and the profile agree. It also checks that the
 * trip detail opens for the newer ride. The second test taps the share toggle before the screen's
 * services connect and expects the stored setting to be kept.
 */
package com.lanravik.cosmo_bike_android.path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.TrackingWrapper;
import com.lanravik.cosmo_bike_android.path.historical.HistoricalDetailActivity;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.OffsetDateTime;

@RunWith(RobolectricTestRunner.class)
public class PathHomeActivityTest {

    @Test
    public void showsTheLastRideAndSharesTheTracking() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        RideApiServer server = LocalServer.start(app);
        ProfileService.LocalBinder profile = TestServices.signIn(server, "rider@example.com", "secret1");
        RideApiServer.User user = server.user("rider@example.com");
        // The older of the two rides; the screen must pick the one from a day ago as the last
        // ride.
        server.addRide(user, OffsetDateTime.now().minusDays(2), 5000, 600, 8.3);
        RideApiServer.Ride last = server.addRide(user, OffsetDateTime.now().minusDays(1), 12345, 3725, 3.3);

        PathHomeActivity home = Robolectric.buildActivity(PathHomeActivity.class).setup().get();
        TextView duration = home.findViewById(R.id.path_home_last_duration);
        // The duration shows "--" until the ride data arrives, so the test waits for any other
        // text.
        LocalServer.idleUntil(() -> !"--".equals(duration.getText().toString()));
        // 3725 seconds is 1 h 2 min 5 s, shown as "01:02:05"; the distance of 12345 must start
        // with "12.3".
        assertEquals("01:02:05", duration.getText().toString());
        assertTrue(((TextView) home.findViewById(R.id.path_home_last_distance)).getText().toString().startsWith("12.3"));

        home.findViewById(R.id.path_home_tracking_share).performClick();
        // Waits for the server's share flag, then checks that the local profile agrees.
        LocalServer.idleUntil(() -> user.share);
        assertTrue(profile.isUserSharingTracking());

        home.findViewById(R.id.path_home_last_trip_detail).performClick();
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(HistoricalDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail intent must carry the newer ride's id under TRIP_DETAIL.
        assertEquals(last.id, ((TrackingWrapper) detail.getSerializableExtra("TRIP_DETAIL")).getString("id"));
        server.stop();
    }

    @Test
    public void theShareToggleTappedBeforeTheServicesConnectStaysAsStored() throws Exception {
        RideApiServer server = LocalServer.start(RuntimeEnvironment.getApplication());
        ProfileService.LocalBinder profile = TestServices.signIn(server, "rider@example.com", "secret1");
        // The screen is resumed but not made visible, which leaves it in the state before its
        // services connect.
        ActivityController<PathHomeActivity> controller = Robolectric.buildActivity(PathHomeActivity.class).create().start().postCreate(null).resume();
        ToggleButton share = controller.get().findViewById(R.id.path_home_tracking_share);
        share.performClick();
        // The tap must not check the toggle while there is nothing to apply it to.
        assertFalse(share.isChecked());
        controller.visible();
        // Once the screen is visible and the looper idles, the toggle shows the stored value,
        // which is still off, and the profile does not share.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(share.isChecked());
        assertFalse(profile.isUserSharingTracking());
        server.stop();
    }
}
