/*
 * Runs an Android bound service that keeps Bluetooth LE links to up to two bikes, each through its
 * own CosmoBikeBleManager, and turns the managers' callbacks into in-app local broadcasts. Clients
 * bind, get a LocalBinder, and call it to connect by address, read characteristics and write
 * one-byte commands, most of which go to every connected bike. Both managers report to this one
 * object, so each callback is routed to bike 1 or bike 2 by comparing device addresses, with bike
 * 1 checked first. Reconnection is driven by per-bike flags: link loss schedules a delayed retry,
 * a connection error arms a capped retry, and every GATT close re-runs tryToReconnect for each
 * bike whose connecting flag is set. Mode and position-light settings are mirrored into a bound
 * ProfileService whenever it is connected.
 */
package com.lanravik.cosmo_bike_android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import com.lanravik.cosmo_bike_android.profile.ProfileService;

import java.util.Timer;
import java.util.TimerTask;

public class CosmoBikeBleService extends Service implements CosmoBikeBleManagerCallbacks {
    private static final String TAG = CosmoBikeBleService.class.getSimpleName();

    /**
     * Set in onServiceConnected and reset to null in onServiceDisconnected, so it is null both
     * before the binding completes and after the profile service goes away.
     */
    private ProfileService.LocalBinder profileBinder;
    /**
     * The same binder instance is handed to every client that binds.
     */
    private final IBinder binder = new LocalBinder();

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Device object used to route data callbacks to bike 1. It is set when connecting and again in
     * tryToReconnect, and set to null in onDeviceDisconnected, so callbacks routed by it are
     * ignored between a disconnect and the next connect.
     */
    private BluetoothDevice cosmoBike1;
    /**
     * Action strings for local broadcasts; they reach only receivers registered with
     * LocalBroadcastManager inside this app.
     */
    public static final String DEVICE_BIKE1_READY_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_READY_ACTION";
    public static final String DEVICE_BIKE1_BATTERY_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_BATTERY_ACTION";
    public static final String DEVICE_BIKE1_DISCONNECTED_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_DISCONNECTED_ACTION";
    public static final String MODE_BIKE1_ACTION = "com.lanravik.cosmo_bike_android.ble.MODE_BIKE1_ACTION";
    public static final String DEVICE_BIKE1_LINKLOSSOCCURS_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION";
    public static final String DEVICE_BIKE1_HARDWARE_VERSION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_HARDWARE_VERSION";
    public static final String DEVICE_BIKE1_FIRMWARE_VERSION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_FIRMWARE_VERSION";
    /**
     * Created once in onCreate and reused for every connection attempt to bike 1.
     */
    private CosmoBikeBleManager cosmoBike1BleManager;
    /**
     * Kept across disconnects, unlike cosmoBike1, so reconnects can rebuild the device and the
     * connecting/connected callbacks can still match bike 1 after cosmoBike1 is null.
     */
    private String cosmoBike1Address;
    /**
     * Number of retries spent on error 133 since the last successful connection; onError caps it
     * at 5 and onDeviceConnected resets it to 0.
     */
    private int connectionRetriesCosmoBike1 = 0;
    /**
     * When true, the next tryToReconnect call connects bike 1 again. Set by a connect request, an
     * allowed error retry or the link-loss runnable; cleared by onDeviceConnected, by onError once
     * retries run out, and in onDestroy.
     */
    private boolean connectingCosmoBike1 = false;
    /**
     * True from a link loss until the next connecting or connected callback for bike 1; the
     * delayed reconnect runnable only acts while it is still true.
     */
    private boolean cosmoBike1Lost = false;
    public static final String DEVICE_BIKE1_DISCONNECTING_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE1_DISCONNECTING_ACTION";
    public static final String STATE_BIKE1_ACTION = "com.lanravik.cosmo_bike_android.ble.STATE_BIKE1_ACTION";

    /**
     * Extra keys carried by STATE_BIKE1_ACTION and STATE_BIKE2_ACTION; the five state values are
     * ints and BYTE_DATA holds the raw byte array as received.
     */
    public static final String MACHINE_STATE_DATA = "com.lanravik.cosmo_bike_android.ble.MACHINE_STATE_DATA";
    public static final String BRAKE_DATA = "com.lanravik.cosmo_bike_android.ble.BRAKE_DATA";
    public static final String WARNING_DATA = "com.lanravik.cosmo_bike_android.ble.WARNING_DATA";
    public static final String POSITION_LIGHT_DATA = "com.lanravik.cosmo_bike_android.ble.POSITION_LIGHT_DATA";
    public static final String TURN_SIGNAL_DATA = "com.lanravik.cosmo_bike_android.ble.TURN_SIGNAL_DATA";
    public static final String BYTE_DATA = "com.lanravik.cosmo_bike_android.ble.BYTE_DATA";

    /**
     * Bike 2 state mirrors the bike 1 fields above and is kept in the same way.
     */
    private BluetoothDevice cosmoBike2;
    public static final String DEVICE_BIKE2_READY_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_READY_ACTION";
    public static final String DEVICE_BIKE2_BATTERY_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_BATTERY_ACTION";
    public static final String DEVICE_BIKE2_DISCONNECTED_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_DISCONNECTED_ACTION";
    public static final String MODE_BIKE2_ACTION = "com.lanravik.cosmo_bike_android.ble.MODE_BIKE2_ACTION";
    public static final String DEVICE_BIKE2_LINKLOSSOCCURS_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION";
    public static final String DEVICE_BIKE2_HARDWARE_VERSION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_HARDWARE_VERSION";
    public static final String DEVICE_BIKE2_FIRMWARE_VERSION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_FIRMWARE_VERSION";
    private CosmoBikeBleManager cosmoBike2BleManager;
    private String cosmoBike2Address;
    private int connectionRetriesCosmoBike2 = 0;
    private boolean connectingCosmoBike2 = false;
    private boolean cosmoBike2Lost = false;
    public static final String DEVICE_BIKE2_DISCONNECTING_ACTION = "com.lanravik.cosmo_bike_android.ble.DEVICE_BIKE2_DISCONNECTING_ACTION";
    public static final String STATE_BIKE2_ACTION = "com.lanravik.cosmo_bike_android.ble.STATE_BIKE2_ACTION";

    public static final String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static final String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    /**
     * Extra key whose type depends on the action: an int mode for the MODE actions, a String
     * revision for the version actions.
     */
    public static final String DATA = "com.lanravik.cosmo_bike_android.ble.DATA";
    public static final String BATTERY_DATA = "com.lanravik.cosmo_bike_android.ble.BATTERY_DATA";
    /**
     * The crash broadcast carries no bike-specific action or extra, so receivers cannot tell which
     * bike sent it.
     */
    public static final String CRASH_ACTION = "com.lanravik.cosmo_bike_android.ble.CRASH_ACTION";

    /**
     * Created with the no-argument constructor while the service object is built on the main
     * thread, so the delayed reconnect runnables run on the main thread.
     */
    private Handler reconnectHandler = new Handler();

    /**
     * Checked and then cleared by both onTaskRemoved and onDestroy, so when both run the profile
     * connection is unbound only once.
     */
    private boolean shouldUnbindProfileService = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers send their callbacks to this service, which is why every callback must
        // work out which bike it concerns from the device address.
        cosmoBike1BleManager = new CosmoBikeBleManager(this);
        cosmoBike1BleManager.setGattCallbacks(this);
        cosmoBike2BleManager = new CosmoBikeBleManager(this);
        cosmoBike2BleManager.setGattCallbacks(this);
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The result of bindService is kept so that onTaskRemoved and onDestroy unbind only a
        // binding that actually succeeded. profileBinder stays null until onServiceConnected, so
        // every use of it is null-checked.
        if(!shouldUnbindProfileService) {
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onDestroy() {
        // Also reached when every client has unbound and the system destroys the service without
        // the task being removed: the same teardown as onTaskRemoved. The pending link-loss
        // reconnects are dropped and the connecting flags cleared first, so that the retry each
        // close schedules finds no bike to reconnect.
        reconnectHandler.removeCallbacksAndMessages(null);
        connectingCosmoBike1 = false;
        connectingCosmoBike2 = false;

        if(shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }

        if(cosmoBike1BleManager != null) {
            cosmoBike1BleManager.disconnect();
            cosmoBike1BleManager.close();
        }

        if(cosmoBike2BleManager != null) {
            cosmoBike2BleManager.disconnect();
            cosmoBike2BleManager.close();
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Teardown happens here when the app's task is removed (onDestroy repeats it). For each
        // bike the link is disconnected before the manager is closed, and then the service stops
        // itself.
        if(shouldUnbindProfileService) {
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }

        if(cosmoBike1BleManager != null) {
            cosmoBike1BleManager.disconnect();
            cosmoBike1BleManager.close();
        }

        if(cosmoBike2BleManager != null) {
            cosmoBike2BleManager.disconnect();
            cosmoBike2BleManager.close();
        }

        stopSelf();
    }

    /**
     * Holds the profile binder only while the profile service is connected; onServiceDisconnected
     * drops it so later null checks skip profile updates.
     */
    private final ServiceConnection profileServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            profileBinder = (ProfileService.LocalBinder) service;
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            profileBinder = null;
        }
    };

    /**
     * Each GATT close, for either bike, schedules one tryToReconnect after 1000 ms; whether
     * anything reconnects depends only on the two connecting flags at that moment.
     */
    @Override
    public void onGattClose() {
        // A new Timer is made per close, so the retry runs on that timer's own background thread
        // rather than the main thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                tryToReconnect();
            }
        }, 1000);
    }

    /**
     * Reconnects every bike whose connecting flag is set, not only the bike whose close or link
     * loss triggered the call, so one bike's event can also restart a pending attempt for the
     * other.
     */
    private void tryToReconnect() {
        if(connectingCosmoBike1) {
            // Rebuilding the device from the stored address restores cosmoBike1, which
            // onDeviceDisconnected set to null, so data callbacks for bike 1 are routed again once
            // it reconnects.
            cosmoBike1 = bluetoothAdapter.getRemoteDevice(cosmoBike1Address);
            cosmoBike1BleManager.connect(cosmoBike1);
        }

        if(connectingCosmoBike2) {
            cosmoBike2 = bluetoothAdapter.getRemoteDevice(cosmoBike2Address);
            cosmoBike2BleManager.connect(cosmoBike2);
        }
    }

    /**
     * Answers false for either bike, so the manager is told not to enable battery level
     * notifications.
     */
    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        return false;
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {

    }

    /**
     * Forwards a state reading as STATE_BIKE1_ACTION or STATE_BIKE2_ACTION with all six values as
     * extras; a device matching neither bike produces no broadcast.
     */
    @Override
    public void onStateReceived(BluetoothDevice device, int machineState, int brakeState, int warningState, int positionLightState, int turnSignalState, byte[] bytes) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(STATE_BIKE1_ACTION);
            intent.putExtra(MACHINE_STATE_DATA, machineState);
            intent.putExtra(BRAKE_DATA, brakeState);
            intent.putExtra(WARNING_DATA, warningState);
            intent.putExtra(POSITION_LIGHT_DATA, positionLightState);
            intent.putExtra(TURN_SIGNAL_DATA, turnSignalState);
            intent.putExtra(BYTE_DATA, bytes);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(STATE_BIKE2_ACTION);
            intent.putExtra(MACHINE_STATE_DATA, machineState);
            intent.putExtra(BRAKE_DATA, brakeState);
            intent.putExtra(WARNING_DATA, warningState);
            intent.putExtra(POSITION_LIGHT_DATA, positionLightState);
            intent.putExtra(TURN_SIGNAL_DATA, turnSignalState);
            intent.putExtra(BYTE_DATA, bytes);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Routes a battery level to the matching bike's battery action under BATTERY_DATA; unknown
     * devices are dropped.
     */
    @Override
    public void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE1_BATTERY_ACTION);
            intent.putExtra(BATTERY_DATA, batteryLevel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE2_BATTERY_ACTION);
            intent.putExtra(BATTERY_DATA, batteryLevel);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Unlike the other callbacks this one does not check the device, so a crash report from either
     * bike, or any other device, sends the same CRASH_ACTION.
     */
    @Override
    public void onCrash(BluetoothDevice device) {
        Intent intent = new Intent(CRASH_ACTION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Mode 0 is stored in the profile as helmet true and any other value as false, matching
     * setCosmoBikeMode, which writes 0 for helmet and 1 otherwise. Example:
     * setCosmoBike1Mode(true) writes {0x50, 0}; when bike 1 later reports mode 0 the profile keeps
     * helmet true and MODE_BIKE1_ACTION carries 0. The broadcast is sent even when the profile
     * binder is null.
     */
    @Override
    public void onCosmoMode(BluetoothDevice device, int mode) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            if(profileBinder != null) {
                profileBinder.setCosmo1Helmet(mode == 0 ? true : false);
            }
            Intent intent = new Intent(MODE_BIKE1_ACTION);
            intent.putExtra(DATA, mode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            if(profileBinder != null) {
                profileBinder.setCosmo2Helmet(mode == 0 ? true : false);
            }
            Intent intent = new Intent(MODE_BIKE2_ACTION);
            intent.putExtra(DATA, mode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Sends the hardware revision string under DATA with the matching bike's hardware version
     * action; onCosmoFwRev below does the same for firmware.
     */
    @Override
    public void onCosmoHwRev(BluetoothDevice device, String rev) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE1_HARDWARE_VERSION);
            intent.putExtra(DATA, rev);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE2_HARDWARE_VERSION);
            intent.putExtra(DATA, rev);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    @Override
    public void onCosmoFwRev(BluetoothDevice device, String rev) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE1_FIRMWARE_VERSION);
            intent.putExtra(DATA, rev);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE2_FIRMWARE_VERSION);
            intent.putExtra(DATA, rev);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Every bind gets the shared LocalBinder; there is no per-client state.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Matches by stored address, since cosmoBike1 may be null here. Clearing the lost flag makes a
     * still-pending link-loss runnable for that bike do nothing when it fires.
     */
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        if(cosmoBike1Address != null && cosmoBike1Address.equals(device.getAddress())) {
            cosmoBike1Lost = false;
        }
        else if(cosmoBike2Address != null && cosmoBike2Address.equals(device.getAddress())) {
            cosmoBike2Lost = false;
        }
    }

    /**
     * A successful connection ends all retry activity for that bike: the error count returns to 0
     * and both the connecting and lost flags are cleared.
     */
    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        if(cosmoBike1Address != null && cosmoBike1Address.equals(device.getAddress())) {
            connectionRetriesCosmoBike1 = 0;
            connectingCosmoBike1 = false;
            cosmoBike1Lost = false;
        }
        else if(cosmoBike2Address != null && cosmoBike2Address.equals(device.getAddress())) {
            connectionRetriesCosmoBike2 = 0;
            connectingCosmoBike2 = false;
            cosmoBike2Lost = false;
        }
    }

    /**
     * Only broadcasts; the device field is cleared later, in onDeviceDisconnected.
     */
    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE1_DISCONNECTING_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE2_DISCONNECTING_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * The broadcast is sent before the device field is set to null, because the null check on the
     * field is what matches the bike.
     */
    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DEVICE_BIKE1_DISCONNECTED_ACTION));
            this.cosmoBike1 = null;
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DEVICE_BIKE2_DISCONNECTED_ACTION));
            this.cosmoBike2 = null;
        }
    }

    /**
     * Marks the bike as lost and schedules a reconnect 3000 ms later; if the bike starts
     * connecting on its own before then, the runnable finds the lost flag cleared and does
     * nothing.
     */
    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            cosmoBike1Lost = true;
            reconnectCosmoBike1();
        }
        else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
            Intent intent = new Intent(DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            cosmoBike2Lost = true;
            reconnectCosmoBike2();
        }
    }

    /**
     * Re-applies the position-light setting stored in the profile each time services are found,
     * writing it to every connected bike, not only the discovering one. Nothing is written while
     * the profile binder is null.
     */
    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        if(profileBinder != null) {
            if (profileBinder.isCosmoPositionLight()) {
                setPositionLightOn();
            } else {
                setPositionLightOff();
            }
        }
    }

    /**
     * Announces that a bike is ready; unknown devices produce no broadcast.
     */
    @Override
    public void onDeviceReady(BluetoothDevice device) {
        if(cosmoBike1 != null
                && cosmoBike1.getAddress().equals(device.getAddress())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DEVICE_BIKE1_READY_ACTION));
        }
        else if(cosmoBike2 != null
                && cosmoBike2.getAddress().equals(device.getAddress())) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(DEVICE_BIKE2_READY_ACTION));
        }
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {

    }

    @Override
    public void onBonded(BluetoothDevice device) {

    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Only error code 133 starts a retry, and at most 5 times per bike; onDeviceConnected
        // resets the count. This only sets the connecting flag, or clears it once the 5 are spent;
        // the actual reconnect happens later in onGattClose through tryToReconnect.
        if(errorCode == 133) {
            if(cosmoBike1 != null && cosmoBike1.getAddress().equals(device.getAddress())) {
                // Trace: with the count at 4 the flag is set and the count becomes 5; the next 133
                // error tests 5 < 5, clears the flag and leaves the count at 5 until
                // onDeviceConnected resets it.
                connectingCosmoBike1 = connectionRetriesCosmoBike1 < 5;
                if(connectingCosmoBike1) {
                    connectionRetriesCosmoBike1++;
                }
            }
            else if(cosmoBike2 != null && cosmoBike2.getAddress().equals(device.getAddress())) {
                connectingCosmoBike2 = connectionRetriesCosmoBike2 < 5;
                if(connectingCosmoBike2) {
                    connectionRetriesCosmoBike2++;
                }
            }
        }
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {

    }

    /**
     * Client-facing API returned by onBind; each method works on one or both managers and uses the
     * outer service's state directly.
     */
    public class LocalBinder extends Binder {

        /**
         * A null address is ignored; otherwise the address becomes bike 1's stored address even if
         * bike 1 is already connected.
         */
        public void connectCosmoBike1(String address) {
            if (address != null) {
                connectCosmoBike1FromAddress(address);
            }
        }

        public boolean isCosmoBike1Connected() {
            return cosmoBike1BleManager.isConnected();
        }

        /**
         * Only disconnects; the connecting flag and stored address are left as they are, so a
         * later GATT close can still reconnect if the flag is set.
         */
        public void disconnectCosmoBike1() {
            cosmoBike1BleManager.disconnect();
        }

        public void getCosmoBike1BatteryLevel() {
            cosmoBike1BleManager.readFromCosmoBikeBatteryCharacteristic();
        }

        public void connectCosmoBike2(String address) {
            if (address != null) {
                connectCosmoBike2FromAddress(address);
            }
        }

        public boolean isCosmoBike2Connected() {
            return cosmoBike2BleManager.isConnected();
        }

        public void disconnectCosmoBike2() {
            cosmoBike2BleManager.disconnect();
        }

        /**
         * Closing the manager triggers onGattClose, which schedules a tryToReconnect one second
         * later.
         */
        public void closeCosmoBike1() {
            cosmoBike1BleManager.close();
        }

        public void closeCosmoBike2() {
            cosmoBike2BleManager.close();
        }

        public void getCosmoBike2BatteryLevel() {
            cosmoBike2BleManager.readFromCosmoBikeBatteryCharacteristic();
        }

        /**
         * Reads the config characteristic of each connected bike; the modes arrive later through
         * onCosmoMode.
         */
        public void getModes() {
            getCosmoBike1Mode();
            getCosmoBike2Mode();
        }

        /**
         * Requests a state read from each connected bike; results are delivered through
         * onStateReceived as STATE broadcasts.
         */
        public void getStates() {
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.readFromCosmoBikeStateCharacteristic();
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.readFromCosmoBikeStateCharacteristic();
            }
        }

        /**
         * The profile is updated even when bike 1 is not connected and the write is skipped, so
         * the stored setting can differ from the bike's actual mode.
         */
        public void setCosmoBike1Mode(boolean isHelmet) {
            setCosmoBikeMode(isHelmet, cosmoBike1BleManager);
            if(profileBinder != null) {
                profileBinder.setCosmo1Helmet(isHelmet);
            }
        }

        public void getCosmoBike1Mode() {
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.readFromCosmoBikeConfigCharacteristic();
            }
        }

        public void setCosmoBike2Mode(boolean isHelmet) {
            setCosmoBikeMode(isHelmet, cosmoBike2BleManager);
            if(profileBinder != null) {
                profileBinder.setCosmo2Helmet(isHelmet);
            }
        }

        public void getCosmoBike2Mode() {
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.readFromCosmoBikeConfigCharacteristic();
            }
        }

        /**
         * Writes the one-byte command 0x20 to each connected bike; unconnected bikes are skipped.
         */
        public void stopCrash() {
            byte[] command = {0x20};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void turnSignalOff() {
            byte[] command = {0x10};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void turnSignalRight() {
            byte[] command = {0x11};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void turnSignalLeft() {
            byte[] command = {0x12};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        /**
         * The warning commands, unlike the turn-signal ones, go to a single bike.
         */
        public void warningOnCosmo1() {
            byte[] command = {0x13};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void warningOnCosmo2() {
            byte[] command = {0x13};
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void warningOffCosmo1() {
            byte[] command = {0x14};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        public void warningOffCosmo2() {
            byte[] command = {0x14};
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        /**
         * Same as positionLightOn or positionLightOff, chosen by the flag.
         */
        public void positionLight(boolean on) {
            if (on) {
                setPositionLightOn();
            }
            else {
                setPositionLightOff();
            }
        }

        public void positionLightOn() {
            setPositionLightOn();
        }

        public void positionLightOff() {
            setPositionLightOff();
        }

        public void lightCycle() {
            byte[] command = {0x17};
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
            }
        }

        /**
         * Forwards the caller's bytes unchanged to the command characteristic of every connected
         * bike.
         */
        public void sendRemoteAction(byte[] value) {
            if(cosmoBike1BleManager.isConnected()) {
                cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(value);
            }
            if(cosmoBike2BleManager.isConnected()) {
                cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(value);
            }
        }

        /**
         * The name is written only if it is non-null and at most 15 characters; see
         * renameCosmoBike.
         */
        public void renameCosmoBike1(String name) {
            renameCosmoBike(name, cosmoBike1BleManager);
        }

        public void renameCosmoBike2(String name) {
           renameCosmoBike(name, cosmoBike2BleManager);
        }

        /**
         * Writes the single byte 0xFE to bike 1's command characteristic.
         */
        public void shutdownCosmoBike1() {
            shutdownCosmoBike(cosmoBike1BleManager);
        }

        public void shutdownCosmoBike2() {
            shutdownCosmoBike(cosmoBike2BleManager);
        }

        public void getCosmoBike1HardwareVersion() {
            cosmoBike1BleManager.readFromCosmoHwRevCharacteristic();
        }

        public void getCosmoBike2HardwareVersion() {
            cosmoBike2BleManager.readFromCosmoHwRevCharacteristic();
        }

        public void getCosmoBike1FirmwareVersion() {
            cosmoBike1BleManager.readFromCosmoFwRevCharacteristic();
        }

        public void getCosmoBike2FirmwareVersion() {
            cosmoBike2BleManager.readFromCosmoFwRevCharacteristic();
        }

        /**
         * Delegates directly to the manager; no connection check is made here.
         */
        public void switchCosmoBike1ToDfu() {
            cosmoBike1BleManager.switchToDfuMode();
        }

        public void switchCosmoBike2ToDfu() {
            cosmoBike2BleManager.switchToDfuMode();
        }
    }

    /**
     * The address and device are replaced before the connection check, so routing switches to the
     * new address even when the manager is already connected and no connect is made.
     */
    private void connectCosmoBike1FromAddress(String address) {
        cosmoBike1Address = address;
        cosmoBike1 = bluetoothAdapter.getRemoteDevice(cosmoBike1Address);

        // Only a new connection attempt arms the retry state: connecting is set so a GATT close
        // retries, and any earlier loss is cleared.
        if(!cosmoBike1BleManager.isConnected()) {
            cosmoBike1BleManager.connect(cosmoBike1);
            connectingCosmoBike1 = true;
            cosmoBike1Lost = false;
        }
    }

    private void connectCosmoBike2FromAddress(String address) {
        cosmoBike2Address = address;
        cosmoBike2 = bluetoothAdapter.getRemoteDevice(cosmoBike2Address);

        if(!cosmoBike2BleManager.isConnected()) {
            cosmoBike2BleManager.connect(cosmoBike2);
            connectingCosmoBike2 = true;
            cosmoBike2Lost = false;
        }
    }

    /**
     * Shared by the binder and onServicesDiscovered; writes 0x15 to every connected bike, while
     * setPositionLightOff writes 0x16.
     */
    private void setPositionLightOn() {
        byte[] command = {0x15};
        if(cosmoBike1BleManager.isConnected()) {
            cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
        }
        if(cosmoBike2BleManager.isConnected()) {
            cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
        }
    }

    private void setPositionLightOff() {
        byte[] command = {0x16};
        if(cosmoBike1BleManager.isConnected()) {
            cosmoBike1BleManager.writeToCosmoBikeCommandCharacteristic(command);
        }
        if(cosmoBike2BleManager.isConnected()) {
            cosmoBike2BleManager.writeToCosmoBikeCommandCharacteristic(command);
        }
    }

    /**
     * Builds the two-byte command 0x50 followed by 0 for helmet or 1 otherwise, and writes it only
     * if that manager is connected.
     */
    private void setCosmoBikeMode(boolean isHelmet, CosmoBikeBleManager cosmoBleManager) {
        byte[] command = {0x50, (byte) (isHelmet ? 0 : 1)};
        if(cosmoBleManager.isConnected()) {
            cosmoBleManager.writeToCosmoBikeCommandCharacteristic(command);
        }
    }

    /**
     * Names longer than 15 characters, or null, are dropped without any write.
     */
    private void renameCosmoBike(String name, CosmoBikeBleManager cosmoBikeBleManager) {
        if(name != null && name.length() <= 15) {
            byte[] value = new byte[name.length()];
            char[] chars = name.toCharArray();

            // Each char is cast to a byte, keeping only its low 8 bits: 'A' (65) becomes 65, while
            // a char above 255 loses its upper bits.
            for(int i=0; i<name.length(); i++) {
                value[i] = (byte) chars[i];
            }

            cosmoBikeBleManager.writeToCosmoBikeNameCharacteristic(value);
        }
    }

    /**
     * Writes the single byte 0xFE to the given manager's command characteristic.
     */
    private void shutdownCosmoBike(CosmoBikeBleManager cosmoBikeBleManager) {
        byte[] command = {(byte)0xFE};
        cosmoBikeBleManager.writeToCosmoBikeCommandCharacteristic(command);
    }

    /**
     * Posted 3000 ms after a link loss on the main-thread handler; onDestroy removes it if it is
     * still pending.
     */
    private void reconnectCosmoBike1() {
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Acts only if no other attempt is running and the bike has not begun connecting
                // again since the loss.
                if(!connectingCosmoBike1 && cosmoBike1Lost) {
                    connectingCosmoBike1 = true;
                    // The flag is set before disconnecting, so the GATT close that may follow also
                    // finds bike 1 marked for reconnection, besides the direct tryToReconnect call
                    // below.
                    cosmoBike1BleManager.disconnect();
                    tryToReconnect();
                }
            }
        }, 3000);
    }

    private void reconnectCosmoBike2() {
        reconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!connectingCosmoBike2 && cosmoBike2Lost) {
                    connectingCosmoBike2 = true;
                    cosmoBike2BleManager.disconnect();
                    tryToReconnect();
                }
            }
        }, 3000);
    }
}
