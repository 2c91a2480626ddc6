/*
 * Tests the personal-info screen for a user who is signed in on a local server and whose profile
 * and country list are already loaded. Each test builds the screen, idles briefly so its fields
 * fill in, edits fields, and taps validate. It then waits until the screen starts its next
 * activity, which marks the end of the save. The checks compare the profile stored on the server
 * and the user held by the profile binder. One test covers leaving for the picture picker and
 * coming back before saving.
 */
package com.lanravik.cosmo_bike_android.me;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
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

@RunWith(RobolectricTestRunner.class)
public class PersonalInfoActivityTest {

    private RideApiServer server;
    private ProfileService.LocalBinder profile;

    /** A signed-in user with the server's config loaded, as the app's start leaves them. */
    @Before
    public void start() throws Exception {
        server = LocalServer.start(RuntimeEnvironment.getApplication());
        profile = TestServices.signIn(server, "ann@example.com", "secret12");
        profile.refreshUserConnected(profile.getUserConnected(), false);
        // Emptying the country list first means the wait below ends only once initConfig has
        // loaded countries again.
        RestObjects.getInstance().setCountries(new ArrayList<>());
        CosmoBikeRestService.LocalBinder bikeRest = TestServices.bind(CosmoBikeRestService.class);
        // Uses the server's own token for this user, so the config request is made as the
        // signed-in user.
        bikeRest.initConfig(server.user("ann@example.com").token);
        LocalServer.idleUntil(() -> !RestObjects.getInstance().getCountries().isEmpty());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void savesANewNameAndUnits() {
        PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        // 300 ms of looper time lets the screen fill its fields before the test reads or edits
        // them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        EditText firstName = activity.findViewById(R.id.user_firstname);
        assertEquals("ann@example.com", ((EditText) activity.findViewById(R.id.user_email)).getText().toString());
        firstName.setText("Zoé");
        // One tap on the unit choice switches the user from the default units to miles and pounds,
        // as the checks below expect.
        activity.findViewById(R.id.unit_choose).performClick();
        activity.findViewById(R.id.me_validation).performClick();
        // peekNextStartedActivity leaves the started intent in place, so the check at the end can
        // still read it.
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        JsonObject saved = server.user("ann@example.com").profile;
        assertEquals("Zoé", saved.get("firstName").getAsString());
        // The unit choice must reach both the server copy and the locally held user.
        assertEquals("mi", saved.get("distanceUnit").getAsString());
        assertEquals("mi", profile.getUserConnected().getDistanceUnit());
        assertEquals("lb", profile.getUserConnected().getWeightUnit());
        assertEquals(Home2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savingWithoutPickingAPictureKeepsTheStoredOne() {
        // The user already has a stored picture before the screen opens; saving without a new pick
        // must not clear or replace it.
        RestObjects.getInstance().getUserConnected().setProfileImgUri("android.resource://com.lanravik.cosmo_bike_android/drawable/ic_casque");
        PersonalInfoActivity activity = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        activity.findViewById(R.id.me_validation).performClick();
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);

        assertEquals("android.resource://com.lanravik.cosmo_bike_android/drawable/ic_casque", profile.getUserConnected().getProfileImgUri());
    }

    @Test
    public void editsAndThePickedPictureSurviveTheReturnFromThePicker() {
        ActivityController<PersonalInfoActivity> controller = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        PersonalInfoActivity activity = controller.get();
        EditText age = activity.findViewById(R.id.user_age);
        age.setText("35");
        activity.findViewById(R.id.user_profile_img).performClick();
        // Pausing and stopping stands for the picker covering the screen; the result is delivered
        // while the screen is stopped.
        controller.pause().stop();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("android.resource://com.lanravik.cosmo_bike_android/drawable/ic_selle")));
        // The screen is restarted rather than recreated, so the same EditText object is read
        // afterwards and must still hold the typed age.
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals("35", age.getText().toString());
        activity.findViewById(R.id.me_validation).performClick();
        LocalServer.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals("android.resource://com.lanravik.cosmo_bike_android/drawable/ic_selle", profile.getUserConnected().getProfileImgUri());
        // The age text "35" is saved as the integer 35.
        assertEquals(Integer.valueOf(35), profile.getUserConnected().getAge());
    }
}
