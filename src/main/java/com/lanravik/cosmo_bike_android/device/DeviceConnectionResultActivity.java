/*
 * Shows the result screen after a bike or remote device has been paired, then routes the user to
 * the next setup step. When the inherited profile service reports itself connected, the activity
 * binds to CosmoBikeBleService. Once that binding arrives, it asks the service to connect both
 * stored bike addresses and only then builds the screen from the intent extras. The device flag
 * extra picks the bike or remote layout, and the button handlers choose the next activity from the
 * addresses held by profileBinder. A single flag ties bindService to its matching unbindService
 * across onProfileServiceConnected, onPause and onDestroy.
 */
package com.lanravik.cosmo_bike_android.device;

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
import android.view.View;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Activity after each device (Bike / Remote) is connected
 */

public class DeviceConnectionResultActivity extends AbstractConnectionActivity {
    private static final String TAG = DeviceConnectionResultActivity.class.getSimpleName();

    /**
     * Matched against the "COSMO_DEVICE_FLAG" extra; any value other than COSMO_DEVICE_COSMO_BIKE
     * gets the remote layout and leads to Home2Activity.
     */
    private static final int COSMO_DEVICE_COSMO_BIKE = 18;
    private static final int COSMO_DEVICE_COSMO_REMOTE = 27;

    private TextView titleTextView;
    private TextView checkConnectionButton;
    private TextView anotherCosmoButton;
    private TextView noMoreCosmoButton;
    private TextView nextButton;

    /**
     * Overwritten whenever extras exist; if the key is absent, getInt returns 0, which matches
     * neither constant, so the remote branch is taken.
     */
    private int currentFlag = COSMO_DEVICE_COSMO_BIKE;

    private boolean setCosmoBikeAsHelmet = false;
    /**
     * Starts non-null so the equals calls in the check-connection handler cannot throw when no MAC
     * extra was passed.
     */
    private String macConnected = "";

    private CosmoBikeBleService.LocalBinder cosmoBinder;
    /**
     * Holds the result of bindService, so binding happens at most once and unbindService is only
     * called on a bound connection; unbinding an unbound one throws IllegalArgumentException.
     */
    private boolean shouldUnbindCosmoBikeBleService = false;
    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast relies on the service handing back its LocalBinder, as a service bound in
            // the same process does.
            cosmoBinder = (CosmoBikeBleService.LocalBinder) service;
            cosmoBinder.connectCosmoBike1(profileBinder.getCosmoBike1MacAddress());
            cosmoBinder.connectCosmoBike2(profileBinder.getCosmoBike2MacAddress());
            // initView runs only from here, so the screen is filled only after the BLE service is
            // bound and cosmoBinder is set.
            initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service connection is lost unexpectedly, not on a normal
            // unbindService.
            cosmoBinder = null;
        }
    };

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context before anything else uses it, so later getString calls resolve
        // through the context returned by LocaleHelper.onAttach.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_result);

        titleTextView = (TextView) findViewById(R.id.title);
        checkConnectionButton = (TextView) findViewById(R.id.checkConnectionButton);
        anotherCosmoButton = (TextView) findViewById(R.id.anotherCosmoButton);
        noMoreCosmoButton = (TextView) findViewById(R.id.noMoreCosmoButton);
        nextButton = (TextView) findViewById(R.id.nextButton);
    }


    @Override
    protected void onResume() {
        super.onResume();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getBoolean defaults to false and getInt to 0 when a key is missing.
            setCosmoBikeAsHelmet = extras.getBoolean("COSMO_BIKE_HELMET_FLAG");
            currentFlag = extras.getInt("COSMO_DEVICE_FLAG");
        }

        // Registered on every resume and removed in onPause, so registrations stay balanced across
        // pause and resume cycles.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            // Reset so that onDestroy does not unbind a second time; after a resume, the service
            // is bound again only when onProfileServiceConnected runs again.
            shouldUnbindCosmoBikeBleService = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // The flag check skips unbinding when onPause has already done it.
        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }
        super.onDestroy();
    }


    @Override
    public void onProfileServiceConnected() {
        // Skips binding while already bound; bindService returns true when the system will deliver
        // the connection, and that value becomes the flag.
        if (!shouldUnbindCosmoBikeBleService) {
            shouldUnbindCosmoBikeBleService = bindService(new Intent(this, CosmoBikeBleService.class), deviceBleServiceConnection, BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onStopScan(boolean scanStoppedSuccessfully) {

    }

    private void initView() {

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setCosmoBikeAsHelmet = extras.getBoolean("COSMO_BIKE_HELMET_FLAG");
            currentFlag = extras.getInt("COSMO_DEVICE_FLAG");
        }

        Log.i(TAG, "Result " + currentFlag);

        if (currentFlag == COSMO_DEVICE_COSMO_BIKE) {
            // Checked before assignment so that macConnected never becomes null.
            if (extras != null && extras.getString("COSMO_BIKE_MAC_FLAG") != null) {
                macConnected = extras.getString("COSMO_BIKE_MAC_FLAG");
            }

            String bikeType = getString(R.string.device_connection_result_cosmo_bike_seat_title);
            checkConnectionButton.setVisibility(View.VISIBLE);
            checkConnectionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Bike 1 is checked first, so an address equal to both stored values only
                    // warns bike 1; an address matching neither does nothing.
                    if(macConnected.equals(profileBinder.getCosmoBike1MacAddress())) {
                        cosmoBinder.warningOnCosmo1();
                        // The Handler uses the click thread's looper, so the warning is turned off
                        // 5000 ms later on that same thread. Each click posts its own off call;
                        // clicks at 0 s and 1 s turn it off at 5 s and 6 s.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cosmoBinder.warningOffCosmo1();
                            }
                        }, 5000);

                    } else if (macConnected.equals(profileBinder.getCosmoBike2MacAddress())) {
                        cosmoBinder.warningOnCosmo2();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                cosmoBinder.warningOffCosmo2();
                            }
                        }, 5000);
                    }
                }
            });
            // The helmet title replaces the seat title inside the same formatted bike title.
            if (setCosmoBikeAsHelmet) {
                bikeType = getString(R.string.device_connection_result_cosmo_bike_helmet_title);
            }
            titleTextView.setText(getString(R.string.device_connection_result_cosmo_bike_title, bikeType));

            // With both bike slots filled, only Next is offered; otherwise the user can pair
            // another bike or stop adding bikes.
            if (profileBinder.getCosmoBike1MacAddress() != null && profileBinder.getCosmoBike2MacAddress() != null) {
                anotherCosmoButton.setVisibility(View.INVISIBLE);
                noMoreCosmoButton.setVisibility(View.INVISIBLE);
                nextButton.setVisibility(View.VISIBLE);
            } else {
                anotherCosmoButton.setVisibility(View.VISIBLE);
                noMoreCosmoButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.INVISIBLE);
            }
        } else {
            // The remote result hides every bike option and leaves only Next.
            titleTextView.setText(getString(R.string.device_connection_result_cosmo_remote_title));
            checkConnectionButton.setVisibility(View.INVISIBLE);
            anotherCosmoButton.setVisibility(View.INVISIBLE);
            noMoreCosmoButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    public void onCheckConnectionButtonClicked(View view) {

    }

    /**
     * Starts bike pairing again without finishing this activity, so it stays on the back stack.
     */
    public void onAnotherCosmoButtonClicked(View view) {
        Intent cosmoBikeActivity = new Intent(this, CosmoBikeConnectionActivity.class);
        startActivity(cosmoBikeActivity);
    }

    public void onNoMoreCosmoButtonClicked(View view) {
        // Same routing as Next on the bike screen: an existing stored remote address leads to
        // ExistingRemoteActivity, and none leads to remote configuration.
        if (profileBinder.getCosmoRemoteMacAddress() != null) {
            Intent existedRemoteActivity = new Intent(this, ExistingRemoteActivity.class);
            startActivity(existedRemoteActivity);
        } else {
            Intent cosmoRemoteConfigActivity = new Intent(this, CosmoRemoteConfigActivity.class);
            startActivity(cosmoRemoteConfigActivity);
        }
    }

    public void onNextButtonClicked(View view) {
        // After a bike, the flow continues to the remote step; after a remote, setup ends at
        // Home2Activity.
        if (currentFlag == COSMO_DEVICE_COSMO_BIKE) {
            if (profileBinder.getCosmoRemoteMacAddress() != null) {
                Intent existedRemoteActivity = new Intent(this, ExistingRemoteActivity.class);
                startActivity(existedRemoteActivity);
            } else {
                Intent cosmoRemoteConfigActivity = new Intent(this, CosmoRemoteConfigActivity.class);
                startActivity(cosmoRemoteConfigActivity);
            }
        } else {
            Intent home2Activity = new Intent(this, Home2Activity.class);
            startActivity(home2Activity);
        }
    }

    /**
     * Covers ready, disconnected and link-loss events for each of the two bike slots, six actions
     * in all.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);

        return intentFilter;
    }
}
