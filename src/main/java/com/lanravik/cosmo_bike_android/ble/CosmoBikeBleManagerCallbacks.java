package com.lanravik.cosmo_bike_android.ble;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.ble.BleManagerCallbacks;

/**
 * Every method except onGattClose is called from CosmoBikeBleManager.broadcastUpdate, and only for
 * a non-empty value. Integer arguments are unsigned bytes from 0 to 255. rawValue is the full
 * state value, starting with the state byte. onCrash replaces onStateReceived when the state is 2.
 */
public interface CosmoBikeBleManagerCallbacks extends BleManagerCallbacks {
    /**
     * Called when Cosmo reports crash condition
     * @param device - the device that has crashed
     */
    void onCrash(BluetoothDevice device);

    /**
     * Called when Cosmo reports state metrics
     *
     * @param device
     * @param state
     * @param brakeState
     * @param warningState
     * @param positionLightState
     * @param turnSignalState
     * @param rawValue the raw state characteristic value
     */
    void onStateReceived(BluetoothDevice device, int state, int brakeState, int warningState, int positionLightState, int turnSignalState, byte[] rawValue);

	/**
	 * Called when Cosmo reports battery charge level
	 *
	 * @param device
	 * @param batteryLevel
	 */
	void onBatteryLevelReceived(BluetoothDevice device, int batteryLevel);

    /**
     * Called when Cosmo reports current mode
     *
     * @param device
     * @param mode
     */
    void onCosmoMode(BluetoothDevice device, int mode);

	/**
	 * Called when Cosmo reports hardware revision string
     *
	 * @param device
	 * @param hwRevString
	 */
	void onCosmoHwRev(BluetoothDevice device, String hwRevString);

	/**
	 * Called when Cosmo reports firmware revision string
	 *
	 * @param device
	 * @param fwRevString
	 */
	void onCosmoFwRev(BluetoothDevice device, String fwRevString);

	/**
	 * Called after the GATT connection has been closed.
	 */
	void onGattClose();
}
