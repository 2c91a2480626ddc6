/*
 * Events the remote manager reports: raw action bytes, hardware and firmware revision strings
 * tagged with their device, and notice that the GATT link closed.
 */
package com.lanravik.cosmo_bike_android.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

public interface CosmoBikeRemoteBleManagerCallbacks extends BleManagerCallbacks {

    void onRemoteActionReceived(final byte[] data);
    void onCosmoHwRev(final BluetoothDevice device, final String revision);
    void onCosmoFwRev(final BluetoothDevice device, final String revision);
    void onRemoteGattClose();
}
