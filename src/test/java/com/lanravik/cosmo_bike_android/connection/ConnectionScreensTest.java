/*
 * Runs the app's entry screens against a local ride API server started fresh for each test: the
 * splash redirect, login, registration and the forgot-password web page. open builds an activity
 * through its full start, records its controller, idles the main looper, and returns the activity.
 * Each recorded controller is torn down before the server stops. Tests that depend on an HTTP
 * reply wait with LocalServer.idleUntil on a visible effect, while purely local checks assert
 * right after the click. Screen changes are read from the intents the shadows record, not by
 * starting the next activity.
 */
package com.lanravik.cosmo_bike_android.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.SplashScreen;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.device.DeviceConnectionHomeActivity;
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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConnectionScreensTest {

    private RideApiServer server;
    /** Screens opened, closed after each test: their receivers live on in LocalBroadcastManager. */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void start() throws Exception {
        // Each test gets a new server, so users added in one test do not exist in the next.
        server = LocalServer.start(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop() {
        for (ActivityController<?> screen : screens) {
            // The screens are closed before the server stops, so no screen is left running against
            // a stopped server.
            screen.pause().stop().destroy();
        }
        server.stop();
    }

    /**
     * A null intent, as passed by the one-argument overload, builds the screen with a default
     * launch intent.
     */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private <T extends Activity> T open(Class<T> screen) {
        return open(screen, null);
    }

    /**
     * Fills in the email and password fields and clicks the sign-in button. Any screen that uses
     * these view ids can be driven this way, including the register screen.
     */
    private static void submit(Activity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.email)).setText(email);
        ((TextView) screen.findViewById(R.id.password)).setText(password);
        screen.findViewById(R.id.email_sign_in_button).performClick();
    }

    @Test
    public void newUserLandsOnTheLoginScreen() {
        SplashScreen splash = open(SplashScreen.class);
        // Three seconds of looper time let the splash finish its check and start the next screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(ConnectionHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashLeftAndResumedBeforeItsCheckOpensTheLoginScreenOnce() {
        // The controller is built here rather than through open, because the test needs the
        // controller itself to pause and resume the splash.
        ActivityController<SplashScreen> controller = Robolectric.buildActivity(SplashScreen.class).setup();
        screens.add(controller);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // peek leaves the recorded intent in place. A start while the splash was paused would show
        // up here and fail the test.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());

        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ConnectionHomeActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A second getNextStartedActivity returning null proves the login screen was opened
        // exactly once after the resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        server.addUser("ann@example.com", "secret12");
        ConnectionHomeActivity login = open(ConnectionHomeActivity.class);

        submit(login, "ann@example.com", "wrong-one");
        // The server's reply is not delivered by a single idle, so the test waits until a toast
        // actually appears.
        LocalServer.idleUntil(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong e-mail or password", ShadowToast.getTextOfLatestToast());
        // After a failed login, no screen may have been started.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyEmailIsFlagged() {
        ConnectionHomeActivity login = open(ConnectionHomeActivity.class);

        // No wait follows: the empty field is flagged on the click itself, before any request is
        // made.
        submit(login, "", "secret12");

        assertEquals(login.getString(R.string.error_field_required), ((TextView) login.findViewById(R.id.email)).getError());
    }

    @Test
    public void registeringWithAnotherConfirmationIsRefused() {
        ConnectionRegisterActivity register = open(ConnectionRegisterActivity.class);

        ((TextView) register.findViewById(R.id.confirm_password)).setText("secret13");
        submit(register, "bob@example.com", "secret12");
        // One second of looper time gives a refused registration the chance to reach the server.
        // The null lookup below then shows that nothing was created.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(register.getString(R.string.error_incorrect_password),
                ((TextView) register.findViewById(R.id.confirm_password)).getError());
        assertNull(server.user("bob@example.com"));
    }

    @Test
    public void registeredUserLogsInAndReachesDeviceSetup() {
        RideApiServer.User ann = server.addUser("ann@example.com", "secret12");
        ConnectionHomeActivity login = open(ConnectionHomeActivity.class);

        submit(login, "ann@example.com", "secret12");
        // Waits for the started screen rather than a toast, since a successful login leaves no
        // message.
        LocalServer.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(DeviceConnectionHomeActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // A new bind reaches the same profile the login screen wrote to, so the stored token must
        // match the token the server issued.
        ProfileService.LocalBinder profile = TestServices.bind(ProfileService.class);
        assertTrue(profile.isUserConnected());
        assertEquals(ann.token, profile.getUserConnected().getToken());
    }

    @Test
    public void forgotPasswordPageFinishesWithOkWhenItLeavesItsHost() {
        ConnectionHomeActivity login = open(ConnectionHomeActivity.class);
        login.findViewById(R.id.forgot_password_link).performClick();
        Intent page = shadowOf(login).getNextStartedActivityForResult().intent;
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class, page);
        WebView web = forgot.findViewById(R.id.webview);

        // A page on the API host stays inside the WebView (false), and the screen keeps running. A
        // URL on any other host is taken over (true) and finishes the screen with RESULT_OK.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://api.rideapp.example/password/sent"));
        assertFalse(forgot.isFinishing());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/"));

        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
    }

    @Test
    public void mailLinkOnTheForgotPasswordPageFinishesWithOk() {
        ForgotPasswordActivity forgot = open(ForgotPasswordActivity.class);
        WebView web = forgot.findViewById(R.id.webview);

        // A mailto link is taken over too, and also finishes the screen with RESULT_OK.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@example.org"));
        assertTrue(forgot.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(forgot).getResultCode());
    }
}
