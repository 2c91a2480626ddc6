package com.lanravik.cosmo_bike_android.device;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;

/**
 * Base of the device setup screens: binds the profile service, then calls
 * onProfileServiceConnected; scans for Bluetooth LE devices for a fixed time.
 */
public abstract class AbstractConnectionActivity extends AppCompatActivity {

    /**
     * Scan duration in milliseconds: 10000 gives 10 s.
     */
    private static final long SCAN_PERIOD = 10000;

    protected ProfileService.LocalBinder profileBinder;
    private boolean shouldUnbindProfileService = false;

    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;
    private final Handler scanHandler = new Handler();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            stopScan();
            onStopScan(true);
        }
    };

    /**
     * Called once profileBinder is set.
     */
    public abstract void onProfileServiceConnected();

    /**
     * Called when a scan has run its fixed time.
     */
    public abstract void onStopScan(boolean scanStoppedSuccessfully);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        stopScan();
        if (shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        super.onPause();
    }

    /**
     * Scans for SCAN_PERIOD, then calls onStopScan(true). A scan already running is stopped first.
     */
    protected void launchScan(ScanCallback callback) {
        stopScan();
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothLeScanner = bluetoothManager.getAdapter().getBluetoothLeScanner();
        if (bluetoothLeScanner != null) {
            scanCallback = callback;
            bluetoothLeScanner.startScan(callback);
            scanHandler.postDelayed(scanTimeout, SCAN_PERIOD);
        }
    }

    /**
     * Ends the scan early, without calling onStopScan.
     */
    protected void stopScan() {
        scanHandler.removeCallbacks(scanTimeout);
        if (bluetoothLeScanner != null && scanCallback != null) {
            bluetoothLeScanner.stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            profileBinder = (ProfileService.LocalBinder) iBinder;
            onProfileServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            profileBinder = null;
        }
    };
}
