/*
 * Drives the app's real screens end to end, with no assertions, and prints a trace to standard
 * output. Each walk registers a local broadcast receiver for four REST actions and opens the
 * launcher activity. It then advances the main looper in short steps, printing broadcast names,
 * config reloads, new toasts, finished screens and implicit intents. Each explicitly started
 * activity is opened in turn. Only a newly opened screen resets the quiet timer, so the walk ends
 * once QUIET has passed since the last screen change.
 */
package com.lanravik.cosmo_bike_android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.Phone;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.devices.CosmoBike;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start on Robolectric, its host: launches the manifest's launcher activity with the
 * stand-in server and devices up, lets the app go from screen to screen by itself and prints each
 * screen reached with its visible texts. Two walks, each in a fresh Robolectric app: a new user, and a stored
 * user with a paired bike. Not part of the test suite (its name ends in neither Test nor Tests):
 * mvn -B -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStart {

    /** The walk ends once no new screen has come for this long on the app's clock. */
    private static final Duration QUIET = Duration.ofSeconds(10);
    /**
     * The walk steps the clock by this much each time; 10 s of quiet divided by 100 ms gives 100
     * steps without a new screen before it stops.
     */
    private static final Duration STEP = Duration.ofMillis(100);

    private final Application app = RuntimeEnvironment.getApplication();
    private RideApiServer server;

    /** The phone (see {@link Phone}) and the server up. */
    @Before
    public void startPhoneAndServer() throws Exception {
        Phone.setUp();
        server = LocalServer.start(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void newUser() throws Exception {
        new CosmoBike("C0:51:00:00:00:01", "Cosmo Bike").advertise();
        walk("A new user");
    }

    @Test
    public void storedUserWithABike() throws Exception {
        // Signs in and registers the bike through the profile service before launch, so the app
        // starts with stored data instead of the new-user path.
        ProfileService.LocalBinder profile = TestServices.signIn(server, "ann@example.com", "secret12");
        profile.connectCosmoBike1("C0:51:00:00:00:01", "Cosmo Bike");
        profile.registerCosmoBike1();
        new CosmoBike("C0:51:00:00:00:01", "Cosmo Bike").advertise();
        walk("A stored user (ann@example.com) with a paired bike");
    }

    private void walk(String who) throws Exception {
        System.out.println();
        System.out.println("== " + who);
        // Filled by the receiver and drained by the loop on each step; it is final because the
        // anonymous receiver captures it.
        final List<String> steps = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CosmoRestService.USER_DATA_ACTION);
        filter.addAction(CosmoRestService.USER_ERROR_ACTION);
        filter.addAction(CosmoRestService.USER_CONTACTS_SAVED_ACTION);
        filter.addAction(CosmoRestService.USER_CONTACTS_ERROR_ACTION);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // Keeps only the text after the last dot, so an action "a.b.USER_DATA" prints as
                // "USER_DATA".
                steps.add(action.substring(action.lastIndexOf('.') + 1));
            }
        }, filter);
        // Compared by reference below, so any new config object counts as "loaded", even one equal
        // to the old one.
        Object config = RestObjects.getInstance().getAppBikeConfig();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> screen = open(launch);
        Duration quiet = Duration.ZERO;
        int toasts = 0;
        boolean closed = false;
        while (quiet.compareTo(QUIET) < 0) {
            shadowOf(Looper.getMainLooper()).idleFor(STEP);
            // idleFor only moves the main looper's clock; this short real sleep gives work on
            // other threads time to post its results.
            Thread.sleep(10);
            // Broadcasts and toasts do not reset this counter; only a new screen does.
            quiet = quiet.plus(STEP);
            for (String step : steps) {
                System.out.println("   . " + step);
            }
            steps.clear();
            if (config != RestObjects.getInstance().getAppBikeConfig()) {
                config = RestObjects.getInstance().getAppBikeConfig();
                System.out.println("   . config loaded");
            }
            // Counting toasts prints each step's new toasts once; if two arrive in one step, only
            // the latest text is printed.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("   . toast: " + ShadowToast.getTextOfLatestToast());
            }
            // Takes one started intent off Robolectric's queue per step; any further ones are
            // picked up in later steps.
            Intent next = shadowOf(app).getNextStartedActivity();
            // The flag prints the close once per screen, and only in a step where nothing new was
            // started.
            if (next == null && screen.get().isFinishing() && !closed) {
                closed = true;
                System.out.println("<- " + screen.get().getClass().getSimpleName() + " closed");
            }
            // An intent without a component cannot be opened: open() reads the component's class
            // name, so such intents are only printed.
            if (next != null && next.getComponent() == null) {
                System.out.println("   . asks the phone: " + next.getAction());
            } else if (next != null) {
                // A finishing screen is destroyed. Otherwise it is only stopped, as if on a back
                // stack, and the walk stops driving it.
                if (screen.get().isFinishing()) {
                    screen.pause().stop().destroy();
                } else {
                    screen.pause().stop();
                }
                screen = open(next);
                closed = false;
                quiet = Duration.ZERO;
            }
        }
        // Its receivers would outlive this walk in LocalBroadcastManager, a static.
        screen.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private ActivityController<? extends Activity> open(Intent intent) throws ClassNotFoundException {
        // Loads the activity class named by the explicit intent; a name not on the classpath
        // throws and ends the walk.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // Robolectric's setup() runs create, start, postCreate, resume and visible, so the screen
        // is fully shown before its texts are read.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        Phone.show(controller.get());
        System.out.println("-> " + type.getSimpleName());
        List<String> texts = new ArrayList<>();
        texts(controller.get().getWindow().getDecorView(), texts);
        System.out.println("   " + String.join(" | ", texts));
        return controller;
    }

    /**
     * Collects texts depth-first in child order. Because isShown() also checks ancestors, a hidden
     * view drops its whole subtree. An empty EditText with a hint gives "[hint]". Any other text
     * view with text gives its text with newlines turned into spaces, and empty views without a
     * hint give nothing.
     */
    private static void texts(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText && ((EditText) view).getText().length() == 0 && ((EditText) view).getHint() != null) {
            texts.add("[" + ((EditText) view).getHint() + "]");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
