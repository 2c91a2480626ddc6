/*
 * Manages a Bluetooth LE link to the bike remote on top of the Nordic BleManager base class. On
 * service discovery the GATT callback looks up six characteristics across three services and
 * accepts the device only if all six are present. It then queues a notification enable for each
 * one. Notifications and reads both go through broadcastUpdate, which hands action bytes and UTF-8
 * revision strings to the registered callbacks. The public read and write methods act on the
 * stored characteristic references and do nothing until discovery has filled them in.
 */
package com.lanravik.cosmo_bike_android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

public class CosmoBikeRemoteBleManager extends BleManager<CosmoBikeRemoteBleManagerCallbacks> {

    private final static String TAG = CosmoBikeRemoteBleManager.class.getSimpleName();

    public CosmoBikeRemoteBleManager(@NonNull Context context) {
        super(context);
    }

    /**
     * The service and characteristic UUIDs share one base and differ only in the leading group.
     * The DVS service holds the DFU and revision characteristics, DRX holds the name and command
     * characteristics, and DTX holds the action characteristic.
     */
    private static final UUID BLE_UUID_DVS_SERVICE =        UUID.fromString("B3651550-9379-cf1b-0061-74696b6f794b");
    private static final UUID BLE_UUID_DRX_SERVICE =        UUID.fromString("B3651551-9379-cf1b-0061-74696b6f794b");
    private static final UUID BLE_UUID_DTX_SERVICE =        UUID.fromString("B3651552-9379-cf1b-0061-74696b6f794b");

    private static final UUID COSMO_DFU_CHARACTERISTIC                 = UUID.fromString("B3650001-9379-cf1b-0061-74696b6f794b");
    private static final UUID COSMO_HW_REV_CHARACTERISTIC               = UUID.fromString("B3650010-9379-cf1b-0061-74696b6f794b");
    private static final UUID COSMO_FW_REV_CHARACTERISTIC               = UUID.fromString("B3650020-9379-cf1b-0061-74696b6f794b");

    private static final UUID COSMO_REMOTE_NAME_CHARACTERISTIC           = UUID.fromString("B3650100-9379-cf1b-0061-74696b6f794b");
    private static final UUID COSMO_REMOTE_COMMAND_CHARACTERISTIC        = UUID.fromString("B3650200-9379-cf1b-0061-74696b6f794b");
    private static final UUID COSMO_REMOTE_ACTION_CHARACTERISTIC         = UUID.fromString("B3652000-9379-cf1b-0061-74696b6f794b");

    /**
     * Filled by isRequiredServiceSupported and null until then, or when the device lacks that
     * characteristic, so every public method checks its reference before use.
     */
    private BluetoothGattCharacteristic cosmoDfuCharacteristic;
    private BluetoothGattCharacteristic cosmoFwRevCharacteristic;
    private BluetoothGattCharacteristic cosmoHwRevCharacteristic;
    private BluetoothGattCharacteristic cosmoBikeRemoteNameCharacteristic;
    private BluetoothGattCharacteristic cosmoBikeRemoteCommandCharacteristic;
    private BluetoothGattCharacteristic cosmoBikeRemoteActionCharacteristic;


    /**
     * Hands the base class the single callback instance declared below.
     */
    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return mGattCallback;
    }

    @Override
    protected boolean shouldAutoConnect() {
        // Connect using the autoConnect flag = true.
        return true;
    }

    /**
     * Discovery hook that stores the characteristic references, decides whether the connected
     * device is usable and routes incoming values.
     */
    private final BleManagerGattCallback mGattCallback =  new BleManagerGattCallback() {
        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {

            // Each service is looked up on its own, so a missing service leaves only its own
            // fields unset and lets the final check decide.
            final BluetoothGattService dvsService = gatt.getService(BLE_UUID_DVS_SERVICE);
            if (dvsService != null) {
                cosmoDfuCharacteristic = dvsService.getCharacteristic(COSMO_DFU_CHARACTERISTIC);
                cosmoHwRevCharacteristic = dvsService.getCharacteristic(COSMO_HW_REV_CHARACTERISTIC);
                cosmoFwRevCharacteristic = dvsService.getCharacteristic(COSMO_FW_REV_CHARACTERISTIC);
            }

            final BluetoothGattService dtxService = gatt.getService(BLE_UUID_DTX_SERVICE);
            if (dtxService != null) {
                cosmoBikeRemoteActionCharacteristic = dtxService.getCharacteristic(COSMO_REMOTE_ACTION_CHARACTERISTIC);
            }

            final BluetoothGattService drxService = gatt.getService(BLE_UUID_DRX_SERVICE);
            if (drxService != null) {
                cosmoBikeRemoteNameCharacteristic = drxService.getCharacteristic(COSMO_REMOTE_NAME_CHARACTERISTIC);
                cosmoBikeRemoteCommandCharacteristic = drxService.getCharacteristic(COSMO_REMOTE_COMMAND_CHARACTERISTIC);
            }


            // Accepts the device only when all six characteristics were found; for example, a
            // remote without the DTX service leaves the action field null and returns false here.
            return cosmoDfuCharacteristic != null
                    && cosmoHwRevCharacteristic != null
                    && cosmoFwRevCharacteristic != null
                    && cosmoBikeRemoteCommandCharacteristic != null
                    && cosmoBikeRemoteActionCharacteristic != null
                    && cosmoBikeRemoteNameCharacteristic != null;
        }

        // Builds the setup queue returned to the base class, with one notification enable per
        // characteristic in the listed order.
        @Override
        protected Deque<Request> initGatt(final BluetoothGatt gatt) {
            final LinkedList<Request> requests = new LinkedList<>();
            requests.add(Request.newEnableNotificationsRequest(cosmoHwRevCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoFwRevCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeRemoteCommandCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeRemoteActionCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeRemoteNameCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoDfuCharacteristic));

            return requests;
        }


        @Override
        protected void onDeviceDisconnected() {

        }

        @Override
        protected void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }


        // Notified and read values take the same path, so a value the device pushes and a value
        // fetched by a read request reach the callbacks in the same way.
        @Override
        protected void onCharacteristicNotified(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothDevice device = gatt.getDevice();
            CosmoBikeRemoteBleManager.this.broadcastUpdate(device, characteristic);
        }

        @Override
        protected void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final BluetoothDevice device = gatt.getDevice();
            CosmoBikeRemoteBleManager.this.broadcastUpdate(device, characteristic);
        }
    };


    //////// PUBLIC INTERFACE

    public void writeToCosmoBikeRemoteCommandCharacteristic(byte[] value)
    {
        // The write needs both a found characteristic and a non-null value, but the log line runs
        // as soon as the characteristic exists.
        if (cosmoBikeRemoteCommandCharacteristic != null) {
            Log.i(TAG, "Send data to remote CMD " + BleUtils.bytesToHexa(value));

            if (value != null)
                writeCharacteristic(cosmoBikeRemoteCommandCharacteristic, value);
        }
    }

    public void writeToCosmoBikeRemoteNameCharacteristic(byte[] value)
    {
        if (cosmoBikeRemoteNameCharacteristic != null && value != null) {
            writeCharacteristic(cosmoBikeRemoteNameCharacteristic, value);
        }
    }

    /**
     * Like the other read methods, this returns nothing; the value arrives later through
     * onCharacteristicRead and broadcastUpdate.
     */
    public void readFromCosmoBikeRemoteActionCharacteristic()
    {
        if (cosmoBikeRemoteActionCharacteristic != null) {
            readCharacteristic(cosmoBikeRemoteActionCharacteristic);
        }
    }

    public void readFromCosmoHwRevCharacteristic()
    {
        if (cosmoHwRevCharacteristic != null) {
            readCharacteristic(cosmoHwRevCharacteristic);
        }
    }

    public void readFromCosmoFwRevCharacteristic()
    {
        if (cosmoFwRevCharacteristic != null) {
            readCharacteristic(cosmoFwRevCharacteristic);
        }
    }

    /**
     * Writes the single byte 1 to the DFU characteristic, and nothing is sent if discovery never
     * found it.
     */
    public void switchToDfuMode()
    {
        if (cosmoDfuCharacteristic != null) {
            byte[] value = new byte[1];
            value[0] = (byte) 1;
            writeCharacteristic(cosmoDfuCharacteristic, value);
        }
    }

    /**
     * The base class is closed first, and only then do the callbacks hear onRemoteGattClose.
     */
    @Override
    public void close() {
        super.close();
        mCallbacks.onRemoteGattClose();
    }

    /**
     * Dispatches by characteristic UUID; values from the command, name and DFU characteristics
     * match no branch and are dropped.
     */
    private void broadcastUpdate(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {

        if (COSMO_REMOTE_ACTION_CHARACTERISTIC.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            // Action bytes are passed on raw, with no null or length check.
            mCallbacks.onRemoteActionReceived(data);
        }
        else if (COSMO_HW_REV_CHARACTERISTIC.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            // Revision values are reported only when non-empty and are then decoded as UTF-8 text,
            // so a zero-length value produces no callback.
            if (data != null && data.length > 0) {
                mCallbacks.onCosmoHwRev(device, new String(data, StandardCharsets.UTF_8));
            }
        }
        else if (COSMO_FW_REV_CHARACTERISTIC.equals(characteristic.getUuid())) {
            final byte[] data = characteristic.getValue();
            if (data != null && data.length > 0) {
                mCallbacks.onCosmoFwRev(device, new String(data, StandardCharsets.UTF_8));
            }
        }
    }
}
