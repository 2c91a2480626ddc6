/*
 * Sends the stored bike MAC addresses to an already paired remote over BLE, then opens the
 * connection result screen. When the inherited onProfileServiceConnected callback fires, the
 * activity binds the remote BLE service, and the ServiceConnection keeps its binder. A button tap
 * either sends the config at once or asks the service to connect. Local READY broadcasts, received
 * only between onResume and onPause, alternate on the firstConnect flag: one READY sends the
 * config and the next opens DeviceConnectionResultActivity. The service is unbound in onPause or
 * onDestroy, whichever runs first while bound.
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
import android.view.View;
import android.widget.LinearLayout;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

public class ExistingRemoteActivity extends AbstractConnectionActivity {

    private static final String TAG = "ExistingRemoteActivity";

    /**
     * True only after bindService reported success. It keeps onProfileServiceConnected from
     * binding twice and keeps onPause and onDestroy from unbinding a connection that was never
     * made.
     */
    private boolean shouldUnbindCosmoBikeRemoteBleService = false;
    /**
     * Null until the service connects, and set back to null if it disconnects. onButtonClicked
     * ignores taps while it is null.
     */
    private CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;

    private LinearLayout waitingLayout;
    /**
     * Flipped on every READY broadcast. True means the next READY sends the config; false means
     * the next READY opens the result screen, which also sets it back to true.
     */
    private boolean firstConnect = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_existing_remote);
        waitingLayout = findViewById(R.id.waiting_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register for local broadcast events of Cosmo remote device
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause(){
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // Unbinding here and clearing the flag lets a later onProfileServiceConnected bind again.
        if (shouldUnbindCosmoBikeRemoteBleService){
                unbindService(deviceRemoteBleServiceConnection);
                shouldUnbindCosmoBikeRemoteBleService = false;

        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);
        // The flag is cleared in onPause, so this unbinds only if the activity is destroyed
        // without a matching pause having unbound first.
        if (shouldUnbindCosmoBikeRemoteBleService){
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }
        super.onDestroy();
    }

    @Override
    public void onStopScan(boolean scanStoppedSuccessfully) {

    }


    @Override
    public void onProfileServiceConnected() {
        // bind to BLE service
        if (!shouldUnbindCosmoBikeRemoteBleService){
            Intent cosmoBikeRemoteBleServiceIntent = new Intent(this, CosmoBikeRemoteBleService.class);
            shouldUnbindCosmoBikeRemoteBleService = bindService(cosmoBikeRemoteBleServiceIntent, deviceRemoteBleServiceConnection, BIND_AUTO_CREATE);
        }
    }
    // Management of remote device service
    private final ServiceConnection deviceRemoteBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast only works because the service hands back its in-process LocalBinder.
            cosmoRemoteBinder =  (CosmoBikeRemoteBleService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoRemoteBinder = null;
        }
    };

    public void onButtonClicked(View view) {
        // If the remote is already connected, the config goes out now and firstConnect is cleared,
        // so the next READY opens the result screen. Otherwise this connects, and the READY
        // broadcast sends the config. A tap before the remote service has connected does nothing.
        if (cosmoRemoteBinder == null) {
            return;
        }
        if(cosmoRemoteBinder.isConnected()){
            sendConfigToRemote();
            firstConnect = false;
        }
        else {
            cosmoRemoteBinder.connect(profileBinder.getCosmoRemoteMacAddress());
        }

        // Enable overlay loader
        waitingLayout.setVisibility(View.VISIBLE);

        // new Handler() uses the looper of the click thread, which is the main thread, so the
        // overlay is hidden there after 30000 ms whether or not READY ever arrived.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                waitingLayout.setVisibility(View.INVISIBLE);
            }
        }, 30000);

    }

    /**
     * The call depends on which addresses are present. With both set, one combined send goes out;
     * with only bike 1 or only bike 2 set, that address goes out alone; with neither set, nothing
     * is sent.
     */
    private void sendConfigToRemote(){

        // get CosmoBike MAC address
        String cosmoBike1MacAddress = profileBinder.getCosmoBike1MacAddress();
        String cosmoBike2MacAddress = profileBinder.getCosmoBike2MacAddress();

        // send BLE config for Cosmo remote
        if(cosmoBike1MacAddress != null && cosmoBike2MacAddress != null)
            cosmoRemoteBinder.sendCosmoBikesMacAddress(cosmoBike1MacAddress, cosmoBike2MacAddress);

        else if(cosmoBike1MacAddress != null)
            cosmoRemoteBinder.sendCosmoBike1MacAddress(cosmoBike1MacAddress);

        else if(cosmoBike2MacAddress != null)
            cosmoRemoteBinder.sendCosmoBike2MacAddress(cosmoBike2MacAddress);

    }

    /**
     * DISCONNECTED and LINK LOSS are subscribed to, but the receiver acts only on READY.
     */
    private IntentFilter broadcastUpdateIntentFilter() {
        // Update broadcast intent for Cosmo remote device connection
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION);

        return intentFilter;
    }

    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Manage all messages for Cosmo remote device
            if (CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION.equals(action)) {
                // remote device is ready
                // if first connect -> send bike config
                if(firstConnect){
                    // firstConnect was true here, so this sets it to false before the config goes
                    // out.
                    firstConnect = !firstConnect;
                    sendConfigToRemote();
                }

                else {
                    // This resets the flag to true, so a later READY sends the config again
                    // instead of opening another result screen.
                    firstConnect = !firstConnect;

                    Intent myIntent = new Intent(ExistingRemoteActivity.this, DeviceConnectionResultActivity.class);
                    Bundle cosmoDeviceTypeBundle = new Bundle();
                    // The flag tells the result screen that the device handled was the remote.
                    cosmoDeviceTypeBundle.putInt("COSMO_DEVICE_FLAG", DeviceScanActivity.COSMO_DEVICE_COSMO_REMOTE); // just reconnection
                    myIntent.putExtras(cosmoDeviceTypeBundle);

                    ExistingRemoteActivity.this.startActivity(myIntent);
                }
            }
            else if (CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION.equals(action)) {
                // ignored
            }
            else if (CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION.equals(action)) {
                // ignored
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context returned by LocaleHelper becomes the base context, so the activity's
        // resources resolve through it.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
