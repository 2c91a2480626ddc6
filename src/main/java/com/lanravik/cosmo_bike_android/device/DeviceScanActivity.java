package com.lanravik.cosmo_bike_android.device;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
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
import android.util.SparseArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.Home2Activity;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeBleService;
import com.lanravik.cosmo_bike_android.ble.CosmoBikeRemoteBleService;
import com.lanravik.cosmo_bike_android.model.Device;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

/** This activity controls scanning and connection to Cosmo devices (Cosmo Bike & Remote) **/
public class DeviceScanActivity extends AbstractConnectionActivity {

    private static final String TAG = DeviceScanActivity.class.getSimpleName();

    // Cosmo model
    private final static int ADVERTISE_FLAG = 6;
    /**
     * Only these two values select a branch in scanDevice, the receiver and redirectToResult.
     */
    public static final int COSMO_DEVICE_COSMO_BIKE = 18;
    public static final int COSMO_DEVICE_COSMO_REMOTE = 27;

    /**
     * Default used when the activity is started without extras; onResume overwrites it whenever
     * extras are present.
     */
    private int currentFlag = COSMO_DEVICE_COSMO_BIKE;

    // Extras received from other activities
    private boolean setCosmoBikeAsHelmet = false;

    // Variables used to control the device scan activity state
    private static final int LAUNCH_STATE = 0;
    private static final int SCAN_STATE = 1;
    private static final int RESULT_STATE = 2;

    private int state = LAUNCH_STATE;

    // Views
    private TextView titleTextView;
    private TextView launchDescription;
    private TextView launchButton;
    private TextView homeButton;
    private ProgressBar scanView;
    private ScrollView resultView;
    private LinearLayout resultViewLayout;

    // Binder
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    private CosmoBikeRemoteBleService.LocalBinder cosmoRemoteBinder;

    // Variables used to control the list of scanned devices
    private List<Device> devicesList = new ArrayList<>();
    private Device connectToDevice = null;

    /**
     * Each flag holds bindService's result, so unbindService only runs for a bind that succeeded.
     * Resetting it to false in onPause stops onDestroy from unbinding the same connection again,
     * which would throw IllegalArgumentException.
     */
    private boolean shouldUnbindCosmoBikeBleService = false;
    private boolean shouldUnbindCosmoBikeRemoteBleService = false;

    // Handles stopping the connection attempt if the time runs out
    private Handler connectHandler = new Handler();
    // Shows the result list again if the time runs out
    private Runnable stopConnection = new Runnable() {

        @Override
        public void run() {
            scanView.setVisibility(View.GONE);
            resultView.setVisibility(View.VISIBLE);
        }
    };

    // Device scan callback
    private ScanCallback leScanCallback = new ScanCallback() {

        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Results are handled on the UI thread so devicesList and the result views are only
            // touched from that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result != null && result.getScanRecord() != null) {
                        scanDevice(result);
                    }
                }
            });
        }

        private void scanDevice(ScanResult result) {
            SparseArray<byte[]> sparseArray = result.getScanRecord().getManufacturerSpecificData();
            if (sparseArray != null) {
                for (int i = 0; i < sparseArray.size(); i++) {

                    String deviceModel = Integer.toHexString(sparseArray.keyAt(i));
                    // The manufacturer key is turned into lowercase hex without leading zeros and
                    // compared case-insensitively. The advertise flags must equal ADVERTISE_FLAG
                    // exactly, and the branch must match currentFlag, so bikes are listed only in
                    // bike mode and remotes only in remote mode.
                    if ("bc60".equalsIgnoreCase(deviceModel)
                            && ADVERTISE_FLAG == result.getScanRecord().getAdvertiseFlags()
                            && currentFlag == COSMO_DEVICE_COSMO_BIKE) {
                        // Only add Cosmo Bikes to the list that have not been already connected (known MAC address)
                        if (!result.getDevice().getAddress().equals(profileBinder.getCosmoBike1MacAddress())
                                && !result.getDevice().getAddress().equals(profileBinder.getCosmoBike2MacAddress())
                                && result.getDevice().getName() != null) {
                            Device device = new Device(result.getDevice().getName(), result.getDevice().getAddress(), Device.DeviceType.COSMO_BIKE.name(), false);
                            // Bikes whose address is already stored as bike 1 or bike 2 never
                            // reach this line, and neither do devices without a name. Duplicates
                            // are skipped only as far as Device.equals treats two results as
                            // equal.
                            addDeviceToList(device);
                            // Return after the first matching manufacturer entry so one scan
                            // result adds at most one device.
                            return;
                        }
                    } else if ("bc61".equalsIgnoreCase(deviceModel)
                            && ADVERTISE_FLAG == result.getScanRecord().getAdvertiseFlags()
                            && currentFlag == COSMO_DEVICE_COSMO_REMOTE) {
                        // All Cosmo Remotes are added to the list
                        if (result.getDevice().getName() != null) {
                            Device device = new Device(result.getDevice().getName(), result.getDevice().getAddress(), Device.DeviceType.COSMO_REMOTE.name(), false);
                            addDeviceToList(device);
                            return;
                        }
                    }
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }


        @Override
        public void onScanFailed(int errorCode) {
            Log.i(TAG, "onScanFailed ");
            super.onScanFailed(errorCode);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_scan);

        titleTextView = findViewById(R.id.title);
        launchDescription = findViewById(R.id.launch_description);
        launchButton = findViewById(R.id.launch_button);
        homeButton = findViewById(R.id.home_button);
        scanView = findViewById(R.id.scan_view);
        resultView = findViewById(R.id.result_view);
        resultViewLayout = findViewById(R.id.result_view_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read extras passed to this activity
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            setCosmoBikeAsHelmet = extras.getBoolean("COSMO_BIKE_HELMET_FLAG");
            // If the key is missing, getInt returns 0. That matches neither model constant, so
            // scanDevice adds nothing and the receiver ignores every action.
            currentFlag = extras.getInt("COSMO_DEVICE_FLAG");
            // If extras are present, start the scan immediately
            launchScan(leScanCallback);
            // The view is not refreshed here; initView picks up this state once the remote service
            // connects.
            state = SCAN_STATE;
        } else {
            state = LAUNCH_STATE;
        }

        // Register broadcast receiver to receive events from all connection services
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    protected void onPause() {
        Log.i(TAG, "onPause");
        // Unregistered here to balance the registration in onResume, so the receiver is active
        // only while the activity is in the foreground.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        if (shouldUnbindCosmoBikeBleService) {
            Log.i(TAG, "unbindService deviceBleServiceConnection");
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }

        if (shouldUnbindCosmoBikeRemoteBleService) {
            Log.i(TAG, "unbindService deviceRemoteBleServiceConnection");
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }

        super.onPause();
    }

    @Override
    public void onProfileServiceConnected() {
        // Guarded by the flag so a repeated profile connection does not bind the bike service a
        // second time.
        if (!shouldUnbindCosmoBikeBleService) {
            // Connect to CosmoBike service
            shouldUnbindCosmoBikeBleService = bindService(new Intent(this, CosmoBikeBleService.class), deviceBleServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnect from all services when activity is destroyed
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }

        if (shouldUnbindCosmoBikeRemoteBleService) {
            unbindService(deviceRemoteBleServiceConnection);
            shouldUnbindCosmoBikeRemoteBleService = false;
        }

        super.onDestroy();
    }

    @Override
    public void onStopScan(boolean scanStoppedSuccessfully) {
        if (scanStoppedSuccessfully) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs only when the scan stopped successfully; otherwise the state and views
                    // stay as they are.
                    if (devicesList.size() > 0) {
                        // Go to result screen when at least one device is found
                        state = RESULT_STATE;
                    } else {
                        // Or stay on launch screen when no devices found
                        state = LAUNCH_STATE;
                    }
                    initView();
                }
            });
        }
    }

    /** Handles the view state of the Activity and all its UI elements (buttons, labels etc.) **/
    private void initView() {
        switch (state) {
            // Scanning hides every button, including home, so the user cannot leave or start
            // another scan from this screen.
            case SCAN_STATE:
                // Scan is running
                // Hide all buttons, show the progress of the scan
                scanView.setVisibility(View.VISIBLE);
                launchDescription.setVisibility(View.GONE);
                launchButton.setVisibility(View.GONE);
                resultView.setVisibility(View.GONE);
                titleTextView.setText(R.string.device_scan_scan_title);
                homeButton.setVisibility(View.GONE);

                break;

            case RESULT_STATE:

                // Show results
                // Scan result screen is displayed when the list is not empty at the end of the scan
                // Show results scroll view
                resultView.setVisibility(View.VISIBLE);

                // Hide all other buttons, slides
                launchDescription.setVisibility(View.GONE);
                launchButton.setVisibility(View.GONE);
                scanView.setVisibility(View.GONE);
                titleTextView.setText(R.string.device_scan_result_title);
                homeButton.setVisibility(View.GONE);
                break;

            case LAUNCH_STATE:
            default:

                // Show launch screen
                // Launch screen is displayed when no scan was requested
                // or when no device was found at the end of the scan
                // Show launch slides
                launchDescription.setVisibility(View.VISIBLE);
                // Any flag other than the bike constant shows the remote description.
                if (currentFlag == COSMO_DEVICE_COSMO_BIKE)
                    launchDescription.setText(R.string.device_scan_launch_cosmo_bike_description);
                else
                    launchDescription.setText(R.string.device_scan_launch_cosmo_remote_description);
                launchButton.setVisibility(View.VISIBLE);

                // Hide all other buttons, slides
                scanView.setVisibility(View.GONE);
                resultView.setVisibility(View.GONE);
                titleTextView.setText(R.string.device_scan_launch_title);

                // The click listeners are set again each time the launch screen is shown.
                // Launching clears the device list and its views before scanning, so devices seen
                // in an earlier scan can be listed again, once.
                launchButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Launch the device scan
                        state = SCAN_STATE;
                        devicesList.clear();
                        resultViewLayout.removeAllViews();
                        launchScan(leScanCallback);
                        initView();
                    }
                });

                homeButton.setVisibility(View.VISIBLE);
                homeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DeviceScanActivity.this.startActivity(new Intent(DeviceScanActivity.this, Home2Activity.class));
                    }
                });
                break;
        }
    }

    /** Adds the device to the list of scanned devices and makes it a clickable button **/
    private void addDeviceToList(final Device aDevice) {

        // Add devices to the list only once
        if (!devicesList.contains(aDevice)) {

            devicesList.add(aDevice);

            // Display scanned device in the list as a clickable button
            View deviceEntry = getLayoutInflater().inflate(R.layout.item_device, resultViewLayout, false);

            TextView deviceNameTextView = deviceEntry.findViewById(R.id.device_name);
            deviceNameTextView.setText(aDevice.getName());

            resultViewLayout.addView(deviceEntry);

            deviceEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Stop scan
                    stopScan();
                    // Clear the device scan list
                    devicesList.clear();

                    // Connect to selected device
                    connectToDevice = aDevice;

                    scanView.setVisibility(View.VISIBLE);
                    resultView.setVisibility(View.GONE);

                    // If connection to device is not established after 60 seconds
                    // then the result list is displayed again
                    connectHandler.postDelayed(stopConnection, 60 * 1000);

                    Log.i(TAG, "Flag " + currentFlag);

                    if (currentFlag == COSMO_DEVICE_COSMO_REMOTE) {
                        cosmoRemoteBinder.connect(connectToDevice.getMacAddress());
                    } else {
                        // If Cosmo Bike 1 is not connected then it is connected
                        if (profileBinder.getCosmoBike1MacAddress() == null) {
                            // Connect to bike 1
                            if (cosmoBinder != null) {
                                cosmoBinder.connectCosmoBike1(aDevice.getMacAddress());
                            }
                        } else if (profileBinder.getCosmoBike2MacAddress() == null) {
                            // If Cosmo Bike 2 is not connected then it is connected
                            // Connect to bike 2
                            if (cosmoBinder != null) {
                                cosmoBinder.connectCosmoBike2(aDevice.getMacAddress());
                            }
                        }
                    }
                }
            });
        }
    }

    /** Redirect to result of connection attempt view **/
    private void redirectToResult() {
        // Cancel the pending timeout before leaving so it cannot toggle the views after the
        // redirect.
        connectHandler.removeCallbacks(stopConnection);
        Intent resultIntent = new Intent(DeviceScanActivity.this, DeviceConnectionResultActivity.class);
        Bundle extras = new Bundle();
        // These keys are the same ones read in onResume. The helmet flag and MAC are sent only in
        // bike mode.
        extras.putInt("COSMO_DEVICE_FLAG", currentFlag);
        if (currentFlag == COSMO_DEVICE_COSMO_BIKE) {
            extras.putBoolean("COSMO_BIKE_HELMET_FLAG", setCosmoBikeAsHelmet);
            if (connectToDevice != null)
                extras.putString("COSMO_BIKE_MAC_FLAG", connectToDevice.getMacAddress());
        }
        resultIntent.putExtras(extras);
        startActivity(resultIntent);
    }

    /** BroadcastReceiver classes triggers the actions based on response received from the Cosmo device (connection) **/
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Events are filtered by the current model, so bike events are ignored in remote mode
            // and remote events are ignored in bike mode.
            if (currentFlag == COSMO_DEVICE_COSMO_BIKE) {

                if (CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION.equals(action)) {

                    if (connectToDevice != null) {
                        // The profile records the bike before its mode is set and the result
                        // screen opens. If no device was chosen in this activity, only the mode is
                        // set.
                        profileBinder.connectCosmoBike1(connectToDevice.getMacAddress(), connectToDevice.getName());
                    }

                    cosmoBinder.setCosmoBike1Mode(setCosmoBikeAsHelmet);

                    redirectToResult();

                } else if (CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action)
                        || CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action)) {

                } else if (CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION.equals(action)) {

                    if (connectToDevice != null) {
                        profileBinder.connectCosmoBike2(connectToDevice.getMacAddress(), connectToDevice.getName());
                    }

                    cosmoBinder.setCosmoBike2Mode(setCosmoBikeAsHelmet);

                    redirectToResult();

                } else if (CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action)
                        || CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action)) {

                }

            } else if (currentFlag == COSMO_DEVICE_COSMO_REMOTE) {

                if (CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION.equals(action)) {

                    if (connectToDevice != null) {
                        profileBinder.connectCosmoRemote(connectToDevice.getMacAddress(), connectToDevice.getName());
                    }

                    // When the remote is ready, each stored bike is registered and its MAC is sent
                    // to the remote. Both bikes are sent in one call when both exist. If no bike
                    // is stored, nothing is sent before the redirect.
                    String cosmoBike1MacAddress = profileBinder.getCosmoBike1MacAddress();
                    String cosmoBike2MacAddress = profileBinder.getCosmoBike2MacAddress();

                    if (cosmoBike1MacAddress != null && cosmoBike2MacAddress != null) {
                        profileBinder.registerCosmoBike1();
                        profileBinder.registerCosmoBike2();
                        cosmoRemoteBinder.sendCosmoBikesMacAddress(cosmoBike1MacAddress, cosmoBike2MacAddress);

                    } else if (cosmoBike1MacAddress != null) {
                        profileBinder.registerCosmoBike1();
                        cosmoRemoteBinder.sendCosmoBike1MacAddress(cosmoBike1MacAddress);

                    } else if (cosmoBike2MacAddress != null) {
                        profileBinder.registerCosmoBike2();
                        cosmoRemoteBinder.sendCosmoBike2MacAddress(cosmoBike2MacAddress);
                    }

                    redirectToResult();

                } else if (CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION.equals(action)
                        || CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION.equals(action)) {
                }
            }
        }
    };

    /** Intent filters allow the activity to receive broadcasts **/
    private IntentFilter broadcastUpdateIntentFilter() {
        // Every action compared in onReceive must be listed here, or the broadcast never reaches
        // the receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_READY_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_READY_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeRemoteBleService.DEVICEREMOTE_LINKLOSSOCCURS_ACTION);
        return intentFilter;
    }

    /** Cosmo Bike Service callback: stores the binder and binds the Cosmo Remote service **/
    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Binding the remote service is chained here, after the bike binder is stored.
            cosmoBinder = (CosmoBikeBleService.LocalBinder) service;
            // Connect to CosmoBikeRemote service
            if (!shouldUnbindCosmoBikeRemoteBleService) {
                shouldUnbindCosmoBikeRemoteBleService = bindService(new Intent(DeviceScanActivity.this, CosmoBikeRemoteBleService.class), deviceRemoteBleServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBinder = null;
        }
    };

    /** Cosmo Remote Service callback: stores the binder and initializes the activity UI elements **/
    private final ServiceConnection deviceRemoteBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            cosmoRemoteBinder = (CosmoBikeRemoteBleService.LocalBinder) service;
            // This is the first place initView runs after the activity starts. The binding order
            // is profile service, then bike service, then remote service, so the screen is drawn
            // only once both binders are set. The state chosen in onResume is applied here.
            initView();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoRemoteBinder = null;
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped so resources resolve in the locale chosen by LocaleHelper.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }
}
