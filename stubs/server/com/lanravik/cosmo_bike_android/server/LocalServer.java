/*
 * Stand-in for the app's backend at https://api.rideapp.example, in-process: starts RideApiServer
 * on a free loopback port and points the app at it, for tests and the app's start on Robolectric.
 */
package com.lanravik.cosmo_bike_android.server;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.rest.VolleyRequestQueue;

import java.io.IOException;
import java.util.function.BooleanSupplier;

public final class LocalServer {

    private LocalServer() {
    }

    /**
     * Starts a server on a free loopback port and stores its http://127.0.0.1:PORT as
     * "server.url" in the app's global preferences, where VolleyRequestQueue looks for it.
     * Stop it with stop().
     */
    public static RideApiServer start(Context context) throws IOException {
        RideApiServer server = new RideApiServer(0);
        server.start();
        context.getSharedPreferences(context.getString(R.string.preference_global_key), Context.MODE_PRIVATE)
                .edit().putString(VolleyRequestQueue.SERVER_URL, server.url()).commit();
        return server;
    }

    /**
     * Idles the main looper, where Volley and the local broadcasts deliver, until done is true;
     * fails after 10 s.
     */
    public static void idleUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Nothing came from the local server in 10 s");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
