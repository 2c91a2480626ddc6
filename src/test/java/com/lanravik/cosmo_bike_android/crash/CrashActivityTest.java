/*
 * Tests the crash screen against a local ride server: each test signs a user in and stores two
 * contacts, only the first with crash alerts on, then opens CrashActivity with a tracking id and a
 * last position. The tests end the crash screen in different ways: a click on confirm or cancel,
 * the countdown running out, the screen being stopped, or the screen being recreated. After each
 * ending they wait until the server has logged the crash, then check the SMS sent and the logged
 * status. Because JUnit makes a new instance per test, a test that changes lastLocation or the
 * contacts affects only itself.
 */
package com.lanravik.cosmo_bike_android.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.here.android.mpa.common.GeoCoordinate;
import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.Contact;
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

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CrashActivityTest {

    private RideApiServer server;
    private ProfileService.LocalBinder profile;
    /**
     * Passed as the LAST_LOCATION extra; a test sets it to null before opening the screen to cover
     * a crash before any position fix.
     */
    private NavPosition lastLocation = new NavPosition(new GeoCoordinate(48.85, 2.35, 35));

    @Before
    public void start() throws Exception {
        server = LocalServer.start(RuntimeEnvironment.getApplication());
        profile = TestServices.signIn(server, "ann@example.com", "secret12");
        // Only the first contact has alerts on, so every alerting test expects exactly one SMS,
        // sent to +33612345678.
        profile.reloadContacts(Arrays.asList(contact("+33612345678", true), contact("+33698765432", false)));
    }

    @After
    public void stop() {
        // Runs after every test, so each test starts from a server with no SMS and no crash logs.
        server.stop();
    }

    /** The crash screen as a ride opens it on the bike's crash state. */
    private CrashActivity openCrashScreen() {
        return crashScreen().get();
    }

    /**
     * Returns the controller rather than the activity, so tests can pause, stop or recreate the
     * screen during its countdown.
     */
    private ActivityController<CrashActivity> crashScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CrashActivity.class);
        // The tracking id comes back as the log's pathId, which is why the confirm test checks for
        // "42".
        intent.putExtra("TRACKING_ID", "42");
        intent.putExtra("LAST_LOCATION", lastLocation);
        ActivityController<CrashActivity> controller = Robolectric.buildActivity(CrashActivity.class, intent).setup();
        // Runs the work that setup() posted to the main looper, so the screen is ready before a
        // test clicks or advances time.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static Contact contact(String phone, boolean alert) {
        Contact contact = new Contact();
        contact.setFirstName("Bob");
        contact.setPhone(phone);
        contact.setCrashNotificationEnabled(alert);
        return contact;
    }

    @Test
    public void confirmAlertsTheContactsThenReportsTheCrash() {
        openCrashScreen().findViewById(R.id.crash_confirm_button).performClick();
        // The SMS and the crash log reach the server asynchronously, so the test waits for the log
        // before it counts SMS.
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(1, server.sms().size());
        assertEquals("+33612345678", server.sms().get(0).to);
        JsonObject log = server.crashLogs().get(0);
        assertEquals("CONFIRMED", log.get("status").getAsString());
        assertEquals("42", log.get("pathId").getAsString());
        assertTrue(log.has("alertSentDate"));
    }

    @Test
    public void countdownRunningOutAlertsAndReports() {
        openCrashScreen();
        // Advancing the clock 121 seconds with no click lets the countdown expire by itself, which
        // the server logs as AUTOMATIC.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(1, server.sms().size());
        assertEquals("AUTOMATIC", server.crashLogs().get(0).get("status").getAsString());
    }

    @Test
    public void countdownRunningOutWhileTheScreenIsOffAlertsAndReports() {
        // Pausing and stopping the screen stands for the display going off; the alert must still
        // go out when time runs out.
        crashScreen().pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(1, server.sms().size());
    }

    @Test
    public void screenRecreatedDuringTheCountdownAlertsOnce() {
        crashScreen().recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());
        // One more second of idling gives a second, duplicate alert the chance to arrive before
        // both counts are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(1, server.sms().size());
        assertEquals(1, server.crashLogs().size());
    }

    @Test
    public void cancelAlertsNobodyAndGoesHome() {
        CrashActivity activity = openCrashScreen();
        activity.findViewById(R.id.crash_cancel_button).performClick();
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(0, server.sms().size());
        assertEquals("CANCELLED", server.crashLogs().get(0).get("status").getAsString());
        // Cancelling must start Home2Activity as well as logging CANCELLED with no SMS.
        assertEquals(Home2Activity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void crashIsReportedWhenNoContactHasTheAlertOn() {
        // With no contact opted in, confirming sends no SMS, yet the crash log is still written.
        profile.reloadContacts(Arrays.asList(contact("+33698765432", false)));
        openCrashScreen().findViewById(R.id.crash_confirm_button).performClick();
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(0, server.sms().size());
        assertEquals("CONFIRMED", server.crashLogs().get(0).get("status").getAsString());
    }

    @Test
    public void crashBeforeTheFirstFixAlertsWithoutAPositionAndReports() {
        lastLocation = null;
        openCrashScreen().findViewById(R.id.crash_confirm_button).performClick();
        LocalServer.idleUntil(() -> !server.crashLogs().isEmpty());

        assertEquals(1, server.sms().size());
        // With no position, the SMS text ends with the fallback sentence and the log holds the
        // alert date but no latitude.
        assertTrue(server.sms().get(0).text.endsWith("No position was known yet."));
        JsonObject log = server.crashLogs().get(0);
        assertTrue(log.has("alertSentDate"));
        assertFalse(log.has("latitude"));
    }
}
