// Stand-in for the Nordic BLE library's no.nordicsemi.android.ble.BleManagerCallbacks, at the API
// that the app's managers and services use (not served at that API). See BleManager.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;

/**
 * What a BleManager tells its owner. Every method is called on the main thread.
 */
public interface BleManagerCallbacks {

	/** connect() was called: the connection is being set up. */
	void onDeviceConnecting(BluetoothDevice device);

	/** The link is up; services are discovered next. */
	void onDeviceConnected(BluetoothDevice device);

	/** disconnect() was called on a connected device. */
	void onDeviceDisconnecting(BluetoothDevice device);

	/** The link went down after disconnect() was asked for. */
	void onDeviceDisconnected(BluetoothDevice device);

	/** The link went down without disconnect() being asked for. */
	void onLinklossOccur(BluetoothDevice device);

	/** The services were discovered and the manager's required ones are there. */
	void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound);

	/** Every request of initGatt has been run: the device can be used. */
	void onDeviceReady(BluetoothDevice device);

	/** Asked once services are found: true enables notifications of the standard battery level. */
	boolean shouldEnableBatteryLevelNotifications(BluetoothDevice device);

	/** A notified value of the standard battery level characteristic, in percent. */
	void onBatteryValueReceived(BluetoothDevice device, int value);

	/** The device asks for bonding. */
	void onBondingRequired(BluetoothDevice device);

	/** The device is bonded. */
	void onBonded(BluetoothDevice device);

	/** A GATT operation or the connection failed; errorCode is the GATT status. */
	void onError(BluetoothDevice device, String message, int errorCode);

	/** The device lacks a service or characteristic that the manager requires. */
	void onDeviceNotSupported(BluetoothDevice device);
}
