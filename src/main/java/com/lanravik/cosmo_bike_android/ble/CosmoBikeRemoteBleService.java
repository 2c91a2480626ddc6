/*
 * Runs a bound Android service that owns one BLE link to a remote through
 * CosmoBikeRemoteBleManager and gives clients a LocalBinder to connect, send byte commands and
 * read version strings. Manager callbacks come back to this service, which republishes connection
 * state and version strings as local broadcasts. The service also binds to CosmoBikeBleService and
 * listens for its bike broadcasts. It forwards bike state to the remote as command 22 writes and
 * passes remote action values on to that service's binder. The connecting flag and the
 * bluetoothDevice field are shared by binder calls, error callbacks and timer tasks, and together
 * they decide whether a delayed tryToReconnect reconnects or does nothing.
 */
package com.lanravik.cosmo_bike_android.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the manager's callback interface so that every connection, error and read result from
 * the manager lands in the methods below.
 */
public class CosmoBikeRemoteBleService extends Service implements
        CosmoBikeRemoteBleManagerCallbacks {
    // *****************************************************************************************************************************************************

    //												 PRIVATE ATTRIBUTES

    // *****************************************************************************************************************************************************
    private static final String TAG = CosmoBikeRemoteBleService.class.getSimpleName();
    /**
     * The same binder instance is handed to every client in onBind, so all clients drive one
     * shared connection and one set of flags.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Built in onCreate; the binder methods and the receiver call it without a null check, so they
     * depend on onCreate having run first.
     */
    private CosmoBikeRemoteBleManager cosmoBikeRemoteBleManager;
    /**
     * Error-driven retries used so far; onError raises it and only onDeviceReady resets it to
     * zero.
     */
    private int connectionRetries = 0;
    /**
     * True from a connect request until onDeviceReady, a binder disconnect or removal, retry
     * exhaustion or onDestroy. It gates tryToReconnect and tells onDeviceDisconnected whether to
     * keep the device.
     */
    private boolean connecting = false;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created while the service is constructed on the main thread, so runnables posted by
     * reconnect run on that thread.
     */
    private Handler reconnectHandler = new Handler();
    /**
     * Holds the result of bindService so that teardown unbinds at most once and only when binding
     * succeeded.
     */
    private boolean shouldUnbindCosmoBikeBleService = false;
    /**
     * Last device asked for; tryToReconnect reconnects to its address, and it is cleared when a
     * disconnect arrives while connecting is false.
     */
    private BluetoothDevice bluetoothDevice;

    // ********************************************************* Binder *********************************************************
    public class LocalBinder extends Binder {
        /**
         * A null address is ignored here and an empty one is ignored in connectFromAddress.
         */
        public void connect(String address) {
            if (address != null) {
                connectFromAddress(address);
            }
        }

        public boolean isConnected() {
            return cosmoBikeRemoteBleManager.isConnected();
        }

        /**
         * connecting is cleared before the disconnect so that onDeviceDisconnected forgets the
         * device and any pending tryToReconnect finds nothing to do.
         */
        public void disconnect() {
            connecting = false;
            if (cosmoBikeRemoteBleManager.isConnected()) {
                cosmoBikeRemoteBleManager.disconnect();
            }
            Log.i(TAG, "Boah");
        }

        /**
         * Builds a seven-byte frame: opcode 17 at index 0, then the bytes from
         * BleUtils.addressToBytes copied from index 1 on, so a six-byte address fills indices 1 to
         * 6. A null or empty address sends nothing.
         */
        public void sendCosmoBike1MacAddress(String macAdress) {
            Log.i(TAG, "sendCosmoBike1MacAddress " + macAdress);
            if (!TextUtils.isEmpty(macAdress)) {
                byte[] command = new byte[7];

                command[0] = 17;

                int index = 1;
                for (byte value : BleUtils.addressToBytes(macAdress)) {
                    command[index] = value;
                    index++;
                }

                cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
            }
        }

        /**
         * Same frame as the bike 1 variant; only the opcode differs, 18 instead of 17.
         */
        public void sendCosmoBike2MacAddress(String macAdress) {
            Log.i(TAG, "sendCosmoBike2MacAddress " + macAdress);
            if (!TextUtils.isEmpty(macAdress)) {
                byte[] command = new byte[7];

                command[0] = 18;

                int index = 1;
                for (byte value : BleUtils.addressToBytes(macAdress)) {
                    command[index] = value;
                    index++;
                }

                cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
            }
        }

        /**
         * Thirteen-byte frame: opcode 19, the first address at indices 1 to 6, the second at 7 to
         * 12. Nothing is sent unless both addresses are non-empty.
         */
        public void sendCosmoBikesMacAddress(String macAdress1, String macAdress2) {
            Log.i(TAG, "sendCosmoBikesMacAddress");
            if (!TextUtils.isEmpty(macAdress1) && !TextUtils.isEmpty(macAdress2)) {
                byte[] command = new byte[13];

                command[0] = 19;

                int index = 1;
                for (byte value : BleUtils.addressToBytes(macAdress1)) {
                    command[index] = value;
                    index++;
                }
                // index is reset to 7 so the second address starts right after the six slots
                // reserved for the first, whatever the first loop left it at.
                index = 7;
                for (byte value : BleUtils.addressToBytes(macAdress2)) {
                    command[index] = value;
                    index++;
                }
                cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
            }
        }

        /**
         * One-byte command 20 clears the bike 1 slot; removeCosmoBike2 sends 21 for slot 2.
         */
        public void removeCosmoBike1() {
            byte[] command = {20};

            cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
        }

        public void removeCosmoBike2() {
            byte[] command = {21};

            cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
        }

        public void shutdownCosmoRemote() {
            // 254 is out of the signed byte range, so the cast is needed and stores it as -2; the
            // remote receives the same bit pattern.
            byte[] command = {(byte) 254};

            cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
        }

        /**
         * Accepts up to 15 characters, writes them to the name characteristic rather than the
         * command characteristic, and keeps only the low eight bits of each char. Longer or null
         * names send nothing, and an empty name sends a zero-length value.
         */
        public void renameCosmoRemote(String name) {
            if (name != null && name.length() <= 15) {
                byte[] command = new byte[name.length()];
                char[] chars = name.toCharArray();

                for (int i = 0; i < name.length(); i++) {
                    command[i] = (byte) chars[i];
                }

                cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteNameCharacteristic(command);
            }
        }

        /**
         * Sends command 253, then one second later on a Timer thread clears connecting and closes
         * the manager. The delay separates the write from the close, and clearing connecting keeps
         * later callbacks from reconnecting.
         */
        public void removeCosmoRemote() {
            byte[] command = {(byte) 253};

            cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);

            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    connecting = false;
                    cosmoBikeRemoteBleManager.close();
                }
            }, 1000);
        }

        /**
         * The result arrives later through onCosmoHwRev, which broadcasts it; the firmware read
         * below arrives through onCosmoFwRev.
         */
        public void getCosmoRemoteHardwareVersion() {
            cosmoBikeRemoteBleManager.readFromCosmoHwRevCharacteristic();
        }

        public void getCosmoRemoteFirmwareVersion() {
            cosmoBikeRemoteBleManager.readFromCosmoFwRevCharacteristic();
        }

        public void switchToDfuMode() {
            cosmoBikeRemoteBleManager.switchToDfuMode();
        }

        /**
         * Ignored while connecting is true, so an attempt already in progress is not doubled.
         * Otherwise, after one second on the main thread, any live link is dropped and
         * tryToReconnect reuses the remembered device. Because connecting is set first, that
         * disconnect does not make onDeviceDisconnected forget the device.
         */
        public void reconnect() {
            if (!connecting) {
                connecting = true;
                reconnectHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cosmoBikeRemoteBleManager.isConnected()) {
                            cosmoBikeRemoteBleManager.disconnect();
                        }

                        tryToReconnect();
                    }
                }, 1000);
            }
        }
    }

    /**
     * cosmoBinder is null until the bike service binds and again after it disconnects.
     */
    private final ServiceConnection deviceBleServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cosmoBinder = (CosmoBikeBleService.LocalBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cosmoBinder = null;
        }
    };
    private CosmoBikeBleService.LocalBinder cosmoBinder;
    /**
     * Acts only while the remote is connected. Bike 1 state is always forwarded, but bike 2 state
     * only while bike 1 is not connected, so bike 1 wins when both are up. A drop of either bike
     * sends an all-zero state only if the other bike is not connected either.
     */
    private final BroadcastReceiver broadcastUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (cosmoBikeRemoteBleManager.isConnected()) {
                if (CosmoBikeBleService.STATE_BIKE1_ACTION.equals(action)) {
                    byte[] bytes = intent.getByteArrayExtra(CosmoBikeBleService.BYTE_DATA);

                    // Frame: opcode 22 followed by the broadcast payload from index 1, which
                    // leaves room for a five-byte payload.
                    byte[] command = new byte[6];

                    command[0] = 22;
                    int index = 1;
                    for (byte value : bytes) {
                        command[index] = value;
                        index++;
                    }

                    cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
                } else if (CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION.equals(action) || CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION.equals(action)) {
                    if (!cosmoBinder.isCosmoBike2Connected()) {
                        // Zeroed state payload tells the remote that no bike state is available.
                        byte[] command = {22, 0, 0, 0, 0, 0};

                        cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
                    }
                } else if (CosmoBikeBleService.STATE_BIKE2_ACTION.equals(action)) {
                    if (!cosmoBinder.isCosmoBike1Connected()) {
                        byte[] bytes = intent.getByteArrayExtra(CosmoBikeBleService.BYTE_DATA);

                        byte[] command = new byte[6];

                        command[0] = 22;
                        int index = 1;
                        for (byte value : bytes) {
                            command[index] = value;
                            index++;
                        }

                        cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
                    }
                } else if (CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION.equals(action) ||
                        CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION.equals(action)) {
                    if (!cosmoBinder.isCosmoBike1Connected()) {
                        byte[] command = {22, 0, 0, 0, 0, 0};

                        cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
                    }
                }
            }
        }
    };

    // *****************************************************************************************************************************************************

    //												 BLE HANDLER

    // *****************************************************************************************************************************************************
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        // Set here too, so connects started inside the manager also count as attempts in progress.
        connecting = true;
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {

    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(new Intent(DEVICEREMOTE_DISCONNECTING_ACTION));
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(new Intent(DEVICEREMOTE_DISCONNECTED_ACTION));

        // When the link drops while connecting is false (a disconnect asked for through the binder
        // or a removal), the device is forgotten so that no later tryToReconnect call can
        // reconnect it.
        if (!connecting) {
            bluetoothDevice = null;
        }
    }

    @Override
    public void onLinklossOccur(BluetoothDevice device) {
        // Unlike a requested disconnect, link loss leaves connecting and bluetoothDevice as they
        // are, so a later retry can still reach the device.
        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(new Intent(DEVICEREMOTE_LINKLOSSOCCURS_ACTION));
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        // A successful connection restores the full retry budget and ends the attempt before the
        // first read is issued.
        connectionRetries = 0;
        connecting = false;

        // Starts a read of the remote's action characteristic as soon as the link is usable.
        cosmoBikeRemoteBleManager.readFromCosmoBikeRemoteActionCharacteristic();

        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(new Intent(DEVICEREMOTE_READY_ACTION));
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
    }

    @Override
    public void onBonded(BluetoothDevice device) {
    }

    @Override
    public void onBatteryValueReceived(BluetoothDevice device, int value) {
    }

    @Override
    public void onCosmoHwRev(BluetoothDevice device, String cosmoHwRev) {
        // The hardware revision string travels in the DATA extra; onCosmoFwRev uses the same key
        // with its own action.
        final Intent intent = new Intent(DEVICEREMOTE_HARDWARE_VERSION_ACTION);
        intent.putExtra(DATA, cosmoHwRev);
        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(intent);
    }

    @Override
    public void onCosmoFwRev(BluetoothDevice device, String cosmoFwRev) {
        final Intent intent = new Intent(DEVICEREMOTE_FIRMWARE_VERSION_ACTION);
        intent.putExtra(DATA, cosmoFwRev);
        LocalBroadcastManager.getInstance(CosmoBikeRemoteBleService.this).sendBroadcast(intent);
    }

    @Override
    public boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device) {
        // The remote's battery level is never subscribed to.
        return false;
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        // Only error codes 129 and 133 trigger a retry, one second apart and at most five times.
        // The counter is reset only in onDeviceReady, so the five attempts are shared by the whole
        // sequence until a connection succeeds. After that, these errors end the connection
        // attempt. Code 129 closes the manager before retrying and 133 does not.
        if ((errorCode == 129 || errorCode == 133) && connectionRetries >= 5) {
            connecting = false;
        }
        // Worked case: with connectionRetries at 4, a 129 raises it to 5, closes the manager and
        // schedules one more attempt. The next 129 or 133 finds 5, clears connecting above and
        // schedules nothing. Any other error code changes neither the counter nor connecting.
        if (errorCode == 129) {
            if (connectionRetries < 5) {
                connectionRetries++;
                cosmoBikeRemoteBleManager.close();
                // The retry runs on the Timer's own thread, not the main thread; each error
                // creates a new Timer.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        tryToReconnect();
                    }
                }, 1000);
            }
        } else if (errorCode == 133) {
            if (connectionRetries < 5) {
                connectionRetries++;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        tryToReconnect();
                    }
                }, 1000);
            }
        }
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {

    }

    /**
     * Needs an attempt still in progress and a remembered device. The device is fetched again from
     * the adapter by address before connecting, which keeps the same MAC as the earlier attempt.
     */
    private void tryToReconnect() {
        if (connecting && bluetoothDevice != null) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(bluetoothDevice.getAddress());
            cosmoBikeRemoteBleManager.connect(bluetoothDevice);
        }
    }

    @Override
    public void onRemoteGattClose() {
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                tryToReconnect();
            }
        }, 1000);
    }

    // *****************************************************************************************************************************************************

    //											    INTENT FILTERS CREATOR

    // *****************************************************************************************************************************************************
    private IntentFilter broadcastUpdateIntentFilter() {
        // The actions listed here are exactly the ones the receiver's branches handle; an action
        // added to one must be added to the other.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE1_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE1_DISCONNECTED_ACTION);
        intentFilter.addAction(CosmoBikeBleService.STATE_BIKE2_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_LINKLOSSOCCURS_ACTION);
        intentFilter.addAction(CosmoBikeBleService.DEVICE_BIKE2_DISCONNECTED_ACTION);
        return intentFilter;
    }

    // *****************************************************************************************************************************************************

    //												 BLE HANDLER

    // *****************************************************************************************************************************************************
    private void connectFromAddress(String deviceAddress) {
        if (!TextUtils.isEmpty(deviceAddress)) {
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            cosmoBikeRemoteBleManager.connect(bluetoothDevice);
            connecting = true;
        }
    }

    // *****************************************************************************************************************************************************

    //									  	 		  CONNECTION PARAMATERS

    // *****************************************************************************************************************************************************
    public static final String DEVICEREMOTE_LINKLOSSOCCURS_ACTION         = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_LINKLOSSOCCURS_ACTION";
    public static final String DEVICEREMOTE_DISCONNECTED_ACTION           = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_DISCONNECTED_ACTION";
    public static final String DEVICEREMOTE_DISCONNECTING_ACTION          = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_DISCONNECTING_ACTION";
    public static final String DEVICEREMOTE_READY_ACTION                  = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_READY_ACTION";
    public static final String DEVICEREMOTE_HARDWARE_VERSION_ACTION       = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_HARDWARE_VERSION_ACTION";
    public static final String DEVICEREMOTE_FIRMWARE_VERSION_ACTION       = "com.lanravik.cosmo_bike_android.ble.DEVICEREMOTE_FIRMWARE_VERSION_ACTION";
    public static final String DATA                             = "com.lanravik.cosmo_bike_android.ble.DATA";
    public static final String EXTRAS_DEVICE_NAME               = "DEVICEREMOTE_NAME";
    public static final String EXTRAS_DEVICE_ADDRESS            = "DEVICEREMOTE_ADDRESS";


    // *****************************************************************************************************************************************************

    //												OVERRIDE METHODS

    // *****************************************************************************************************************************************************
    @Override
    public void onCreate() {
        super.onCreate();

        // The service is both the manager's context and its callback target; callbacks are set
        // before any connect can be requested.
        cosmoBikeRemoteBleManager = new CosmoBikeRemoteBleManager(this);
        cosmoBikeRemoteBleManager.setGattCallbacks(this);

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // getAdapter returns null on hardware without Bluetooth, and the connect paths use the
        // adapter directly.
        bluetoothAdapter = bluetoothManager.getAdapter();

        // The result of bindService is kept so that onTaskRemoved and onDestroy unbind only a
        // connection that was actually bound.
        if (!shouldUnbindCosmoBikeBleService) {
            shouldUnbindCosmoBikeBleService = bindService(new Intent(this, CosmoBikeBleService.class), deviceBleServiceConnection, BIND_AUTO_CREATE);
        }

        // Registered for the bike service's broadcasts here and unregistered in onDestroy and
        // onTaskRemoved.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastUpdateReceiver, broadcastUpdateIntentFilter());
    }

    @Override
    public void onDestroy() {
        // Also reached when every client has unbound and the system destroys the service without
        // the task being removed: the same teardown as onTaskRemoved. connecting is cleared first
        // so that the retry onRemoteGattClose schedules finds nothing to reconnect.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        if(cosmoBikeRemoteBleManager != null) {
            connecting = false;
            cosmoBikeRemoteBleManager.disconnect();
            cosmoBikeRemoteBleManager.close();
        }

        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Runs when the app's task is removed. Unlike onDestroy, it leaves connecting as it is
        // before closing the manager. stopSelf then leads to onDestroy, where the cleared flag
        // keeps unbindService from running a second time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastUpdateReceiver);

        if(cosmoBikeRemoteBleManager != null) {
            cosmoBikeRemoteBleManager.disconnect();
            cosmoBikeRemoteBleManager.close();
        }

        if (shouldUnbindCosmoBikeBleService) {
            unbindService(deviceBleServiceConnection);
            shouldUnbindCosmoBikeBleService = false;
        }

        stopSelf();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every client receives the same LocalBinder.
        return binder;
    }

    @Override
    public void onRemoteActionReceived(byte[] value) {
        // A value whose hex form is "00" is treated as no action and dropped. Other values go to
        // the bike service if either bike is connected; otherwise the remote is told there is no
        // bike by command 23.
        if (!"00".equals(BleUtils.bytesToHexa(value))) {
            if (cosmoBinder != null && (cosmoBinder.isCosmoBike1Connected() || cosmoBinder.isCosmoBike2Connected())) {
                cosmoBinder.sendRemoteAction(value);
            } else {
                noCosmoBikeAvailable();
            }
        }
    }

    public void noCosmoBikeAvailable() {
        // One-byte command 23 written to the remote's command characteristic.
        byte[] command = {23};

        cosmoBikeRemoteBleManager.writeToCosmoBikeRemoteCommandCharacteristic(command);
    }
}
