// Stand-in for the Nordic BLE library's no.nordicsemi.android.ble.Request, at the API that the
// app's managers use (not served at that API). See BleManager.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One GATT operation that a BleManager runs in its queue, after the one before has finished.
 */
public final class Request {
	enum Type {
		ENABLE_NOTIFICATIONS,
		READ,
		WRITE
	}

	final Type type;
	final BluetoothGattCharacteristic characteristic;
	final byte[] value;

	private Request(final Type type, final BluetoothGattCharacteristic characteristic, final byte[] value) {
		this.type = type;
		this.characteristic = characteristic;
		this.value = value;
	}

	/**
	 * Enables notifications of the characteristic: locally, then by writing 0x0001 to its Client
	 * Characteristic Configuration descriptor.
	 */
	public static Request newEnableNotificationsRequest(final BluetoothGattCharacteristic characteristic) {
		return new Request(Type.ENABLE_NOTIFICATIONS, characteristic, null);
	}

	static Request newReadRequest(final BluetoothGattCharacteristic characteristic) {
		return new Request(Type.READ, characteristic, null);
	}

	/** The value is copied, so a later change of the caller's array is not written. */
	static Request newWriteRequest(final BluetoothGattCharacteristic characteristic, final byte[] value) {
		return new Request(Type.WRITE, characteristic, value.clone());
	}
}
