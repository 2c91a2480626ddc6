package com.lanravik.cosmo_bike_android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Binds the app's services as its screens do, and catches its local broadcasts. */
public final class TestServices {

    private TestServices() {
    }

    /** Binds the service on the phone, as a screen does, and returns its binder. */
    @SuppressWarnings("unchecked")
    public static <B> B bind(Class<? extends Service> serviceClass) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, serviceClass);
        final IBinder[] binder = new IBinder[1];
        app.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        return (B) binder[0];
    }

    /**
     * A user of the server, stored in the profile as a login stores it, as the app finds a user
     * who logged in before. Returns the profile's binder.
     */
    public static ProfileService.LocalBinder signIn(RideApiServer server, String email, String password) {
        RideApiServer.User account = server.addUser(email, password);
        UserConnected user = new UserConnected();
        user.setId(account.id);
        user.setEmail(email);
        user.setToken(account.token);
        ProfileService.LocalBinder profile = bind(ProfileService.class);
        profile.login(user, password, ProfileService.USER_TYPE_EMAIL);
        return profile;
    }

    /** The local broadcasts of these actions from now on, in order. */
    public static List<Intent> broadcasts(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }
}
