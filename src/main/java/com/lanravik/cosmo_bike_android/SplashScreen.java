/*
 * Shows the splash layout, starts the background services, and after a fixed delay reads the
 * stored profile to decide where the app opens. With no stored user it opens the connection
 * screen. Otherwise it runs a chain. The delayed check binds the REST service, whose connection
 * logs the user in again. The resulting USER_DATA broadcast updates the profile and pushes
 * contacts, and either contacts outcome binds the bike REST service, whose connection routes to
 * device setup or home. The version checker is bound alongside. Each shouldUnbind flag records a
 * live binding, so pause and destroy unbind exactly once and the next resume rebinds.
 */
package com.lanravik.cosmo_bike_android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.connection.ConnectionHomeActivity;
import com.lanravik.cosmo_bike_android.device.DeviceConnectionHomeActivity;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.model.UserCosmo;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.CosmoRestService;
import com.lanravik.cosmo_bike_android.rest.VersionCheckerService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class SplashScreen extends Activity {

    private static final String TAG = SplashScreen.class.getSimpleName();

    /**
     * Delay in milliseconds between the profile service connecting and the stored-user check, so
     * the splash stays visible for at least this long.
     */
    private static int SPLASH_TIME_OUT = 3000;

    private ProfileService.LocalBinder profileBinder;
    private UserConnected userConnected;

    private CosmoRestService.LocalBinder cosmoRestBinder;
    private CosmoBikeRestService.LocalBinder cosmoBikeRestBinder;
    protected VersionCheckerService.LocalBinder versionCheckerBinder;

    /**
     * Each flag holds the result of bindService: true means an unbind is owed, and it also stops a
     * second bind of the same service while one is live.
     */
    private boolean shouldUnbindProfileService = false;
    private boolean shouldUnbindCosmoRestService = false;
    private boolean shouldUnbindCosmoBikeRestService = false;
    private boolean shouldUnbindVersionCheckerService = false;

    // Runs the delayed check of the stored user; onPause drops a check still pending
    private final Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.activity_splash);
        // Started services keep running after this activity unbinds or finishes, unlike services
        // that are only bound.
        startService(new Intent(this, ProfileService.class));
        startService(new Intent(this, CosmoBikeBleService.class));
        startService(new Intent(this, CosmoBikeRemoteBleService.class));
        startService(new Intent(this, CosmoBikeRestService.class));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onPause clears the flag, so every resume binds the profile service again and its
        // connection posts a fresh delayed check.
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!shouldUnbindVersionCheckerService) {
            shouldUnbindVersionCheckerService = bindService(new Intent(this, VersionCheckerService.class), versionCheckerServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Registered only between resume and pause, so REST broadcasts sent while the splash is
        // paused are not received.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // Drops the delayed check if it has not run yet, so a paused splash does not navigate or
        // bind.
        handler.removeCallbacksAndMessages(null);

        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoRestService) {
            unbindService(cosmoRestServiceConnection);
            shouldUnbindCosmoRestService = false;
        }
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        if (shouldUnbindVersionCheckerService) {
            unbindService(versionCheckerServiceConnection);
            shouldUnbindVersionCheckerService = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "nDestroy");
        // Repeats the pause cleanup; because each flag is reset after unbinding, a service already
        // released in onPause is not unbound twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        if (shouldUnbindCosmoRestService) {
            unbindService(cosmoRestServiceConnection);
            shouldUnbindCosmoRestService = false;
        }
        if (shouldUnbindCosmoBikeRestService) {
            unbindService(cosmoBikeRestServiceConnection);
            shouldUnbindCosmoBikeRestService = false;
        }
        if (shouldUnbindVersionCheckerService) {
            unbindService(versionCheckerServiceConnection);
            shouldUnbindVersionCheckerService = false;
        }
        super.onDestroy();
    }

    // override the base context to set the correct language
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * finish removes the splash from the back stack, so back from the connection screen does not
     * return here.
     */
    private void goToConnection() {

        startActivity(new Intent(this, ConnectionHomeActivity.class));
        finish();
    }

    /**
     * This connection starts the whole chain. The delayed check is posted on every connect, so
     * each resume that rebinds posts it again, after onPause dropped the one still pending.
     */
    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            profileBinder = (ProfileService.LocalBinder) iBinder;

            // Keep the splash screen displayed before checking the connected user
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    // A stored user gets its saved language applied before the REST login is
                    // started.
                    if (profileBinder.isUserConnected()) {
                        userConnected = profileBinder.getUserConnected();
                        LocaleHelper.setLocale(SplashScreen.this, userConnected.getLanguage());

                        if (!shouldUnbindCosmoRestService) {
                            shouldUnbindCosmoRestService = bindService(new Intent(SplashScreen.this, CosmoRestService.class), cosmoRestServiceConnection, Context.BIND_AUTO_CREATE);
                        }
                    } else {
                        goToConnection();
                    }
                }
            }, SPLASH_TIME_OUT);

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            profileBinder = null;
        }
    };

    private final ServiceConnection cosmoRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoRestBinder = (CosmoRestService.LocalBinder) iBinder;

            // Picks the call by account type: Facebook, then Google, otherwise plain email login.
            // The outcome arrives as USER_DATA_ACTION or USER_ERROR_ACTION in
            // broadcastUpdateReceiver.
            if (userConnected.isFacebook()) {
                cosmoRestBinder.registerFacebook(userConnected.getEmail(), userConnected.getPassword());
            } else if (userConnected.isGoogle()) {
                cosmoRestBinder.registerGoogle(userConnected.getEmail(), userConnected.getPassword());
            } else {
                cosmoRestBinder.login(userConnected.getEmail(), userConnected.getPassword());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoRestBinder = null;
        }
    };

    private final ServiceConnection cosmoBikeRestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoBikeRestBinder = (CosmoBikeRestService.LocalBinder) iBinder;

            Log.d(TAG, "cosmoBikeRestServiceConnection");

            // The config is requested with the user's token before leaving the splash.
            if (userConnected != null) {
                cosmoBikeRestBinder.initConfig(userConnected.getToken());
                Log.d(TAG, "asking for Config");
                // With neither bike address stored, the user goes to device setup first; one
                // stored address is enough to go straight to Home2Activity.
                if (profileBinder.getCosmoBike1MacAddress() == null && profileBinder.getCosmoBike2MacAddress() == null) {
                    startActivity(new Intent(SplashScreen.this, DeviceConnectionHomeActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(SplashScreen.this, Home2Activity.class));
                    finish();
                }
            } else {
                goToConnection();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBikeRestBinder = null;
        }
    };

    private final ServiceConnection versionCheckerServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            versionCheckerBinder = (VersionCheckerService.LocalBinder) iBinder;

            versionCheckerBinder.checkVersion();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            versionCheckerBinder = null;
        }
    };

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (CosmoRestService.USER_DATA_ACTION.equals(action)) {

                // The server's user data is merged into the locally stored user before it is saved
                // back to the profile.
                UserCosmo userCosmo = (UserCosmo) intent.getSerializableExtra(CosmoRestService.USER_LOGGUED);
                userConnected.copyFromUserCosmo(userCosmo);

                if (userConnected != null) {

                    String type;

                    // The same three-way type choice as in the login call, so the profile records
                    // how the account signs in.
                    if (userConnected.isFacebook()) {
                        type = ProfileService.USER_TYPE_FACEBOOK;
                    } else if (userConnected.isGoogle()) {
                        type = ProfileService.USER_TYPE_GOOGLE;
                    } else {
                        type = ProfileService.USER_TYPE_EMAIL;
                    }

                    // Saves the refreshed user, then pushes the stored contacts with the new
                    // token; the contacts result comes back as another broadcast.
                    profileBinder.login(userConnected, userConnected.getPassword(), type);
                    profileBinder.refreshUserConnected(userConnected, false);

                    cosmoRestBinder.pushContacts(profileBinder.getUserContacts(), userConnected.getToken());
                } else {

                    goToConnection();
                }
            } else if (CosmoRestService.USER_ERROR_ACTION.equals(action)) {

                // A failed login sends the user to the connection screen instead of continuing the
                // chain.
                goToConnection();

            } else if (CosmoRestService.USER_CONTACTS_SAVED_ACTION.equals(action) || CosmoRestService.USER_CONTACTS_ERROR_ACTION.equals(action)) {

                // Both the saved and the error outcome continue startup, so a failed contact push
                // does not block reaching home.
                if (!shouldUnbindCosmoBikeRestService) {
                    shouldUnbindCosmoBikeRestService = bindService(new Intent(SplashScreen.this, CosmoBikeRestService.class), cosmoBikeRestServiceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    };

    /**
     * Lists the four REST actions that broadcastUpdateReceiver handles; any other action is not
     * delivered.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(CosmoRestService.USER_DATA_ACTION);
        intentFilter.addAction(CosmoRestService.USER_ERROR_ACTION);
        intentFilter.addAction(CosmoRestService.USER_CONTACTS_SAVED_ACTION);
        intentFilter.addAction(CosmoRestService.USER_CONTACTS_ERROR_ACTION);
        return intentFilter;
    }
}
