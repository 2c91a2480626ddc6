/*
 * Talks to a Cosmo bike over Bluetooth LE by extending the Android BLE library's BleManager. When
 * services are discovered, the inner GATT callback looks up three services and caches eight
 * characteristics in fields; the connection goes ahead only if all eight are found. initGatt then
 * queues notification enables for every cached characteristic. Reads and notifications both pass
 * through broadcastUpdate, which decodes the value by characteristic UUID and calls the matching
 * typed callback. The public read and write methods use the cached fields and do nothing while a
 * field is still null.
 */
package com.lanravik.cosmo_bike_android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.support.annotation.NonNull;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.ble.Request;

public class CosmoBikeBleManager extends BleManager<CosmoBikeBleManagerCallbacks> {
	private static final String TAG = "CosmoBikeBleManager";

	/** Cosmo services */
	private final static UUID BLE_UUID_DVS_SERVICE = UUID.fromString("B2651550-9379-cf1b-0061-74696b6f794b");
	/**
	 * DRX holds the command and name characteristics, which the app writes; DTX holds state,
	 * battery and config, which the app reads or receives as notifications.
	 */
	private final static UUID BLE_UUID_DRX_SERVICE = UUID.fromString("B2651551-9379-cf1b-0061-74696b6f794b");
	private final static UUID BLE_UUID_DTX_SERVICE = UUID.fromString("B2651552-9379-cf1b-0061-74696b6f794b");

	/** Cosmo characteristics */
	private final static UUID COSMO_DFU_CHARACTERISTIC = UUID.fromString("B2650001-9379-cf1b-0061-74696b6f794b");
	/**
	 * The hardware and firmware revision characteristics sit under the DVS service next to DFU,
	 * not under DTX.
	 */
	private final static UUID COSMO_HW_REV_CHARACTERISTIC = UUID.fromString("B2650010-9379-cf1b-0061-74696b6f794b");
	private final static UUID COSMO_FW_REV_CHARACTERISTIC = UUID.fromString("B2650020-9379-cf1b-0061-74696b6f794b");
	private final static UUID COSMO_BIKE_NAME_CHARACTERISTIC = UUID.fromString("B2650100-9379-cf1b-0061-74696b6f794b");

	private final static UUID COSMO_BIKE_COMMAND_CHARACTERISTIC = UUID.fromString("B2650200-9379-cf1b-0061-74696b6f794b");

	private final static UUID COSMO_BIKE_BATTERY_CHARACTERISTIC = UUID.fromString("B2651000-9379-cf1b-0061-74696b6f794b");
	private final static UUID COSMO_BIKE_STATE_CHARACTERISTIC = UUID.fromString("B2652000-9379-cf1b-0061-74696b6f794b");
	private final static UUID COSMO_BIKE_CONFIG_CHARACTERISTIC = UUID.fromString("B2653000-9379-cf1b-0061-74696b6f794b");

	/** DFU Characteristic. */
	private BluetoothGattCharacteristic cosmoDfuCharacteristic;
	/** HW Revision Characteristic. */
	private BluetoothGattCharacteristic cosmoHwRevCharacteristic;
	/** FW Revision Characteristic. */
	private BluetoothGattCharacteristic cosmoFwRevCharacteristic;

	/** Bike state characteristic. */
	private BluetoothGattCharacteristic cosmoBikeStateCharacteristic;
	/** Bike command characteristic. */
	private BluetoothGattCharacteristic cosmoBikeCommandCharacteristic;
	/** Battery level characteristic. */
	private BluetoothGattCharacteristic cosmoBikeBatteryCharacteristic;
	/** Read this characteristic to read current operating mode */
	private BluetoothGattCharacteristic cosmoBikeConfigCharacteristic;
	/** Bike name characteristic. */
	private BluetoothGattCharacteristic cosmoBikeNameCharacteristic;


	/**
	 * Only passes the context on; every characteristic field stays null until
	 * isRequiredServiceSupported fills it.
	 */
	public CosmoBikeBleManager(@NonNull final Context context) {
		super(context);
	}

	@NonNull
	@Override
	protected BleManagerGattCallback getGattCallback() {
		// Returns the one callback instance kept in the field, so the library uses the same object
		// for the whole life of this manager.
		return mGattCallback;
	}

	/**
	 * BluetoothGatt callbacks for connection/disconnection, service discovery, receiving indication, etc
	 */
	private final BleManagerGattCallback mGattCallback = new BleManagerGattCallback() {

		@Override
		protected boolean isRequiredServiceSupported(final BluetoothGatt gatt) {
			// Each service is looked up on its own. If a service is missing, its fields keep their
			// earlier values (null on a first discovery), and the check at the end then fails.
			BluetoothGattService service = gatt.getService(BLE_UUID_DVS_SERVICE);
			if (service != null) {
				cosmoDfuCharacteristic = service.getCharacteristic(COSMO_DFU_CHARACTERISTIC);
				cosmoHwRevCharacteristic = service.getCharacteristic(COSMO_HW_REV_CHARACTERISTIC);
				cosmoFwRevCharacteristic = service.getCharacteristic(COSMO_FW_REV_CHARACTERISTIC);
			}

			// get DTX service
			service = gatt.getService(BLE_UUID_DTX_SERVICE);
			if (service != null) {
				cosmoBikeStateCharacteristic = service.getCharacteristic(COSMO_BIKE_STATE_CHARACTERISTIC);
				cosmoBikeBatteryCharacteristic = service.getCharacteristic(COSMO_BIKE_BATTERY_CHARACTERISTIC);
				cosmoBikeConfigCharacteristic = service.getCharacteristic(COSMO_BIKE_CONFIG_CHARACTERISTIC);
			}

			// get DRX service
			service = gatt.getService(BLE_UUID_DRX_SERVICE);
			if (service != null) {
				cosmoBikeCommandCharacteristic = service.getCharacteristic(COSMO_BIKE_COMMAND_CHARACTERISTIC);
				cosmoBikeNameCharacteristic = service.getCharacteristic(COSMO_BIKE_NAME_CHARACTERISTIC);
			}

			// All eight characteristics must be present. Returning false tells the library the
			// device lacks the required services.
			return cosmoDfuCharacteristic != null &&
					cosmoHwRevCharacteristic != null &&
					cosmoFwRevCharacteristic != null &&
					cosmoBikeStateCharacteristic != null &&
					cosmoBikeCommandCharacteristic != null &&
					cosmoBikeBatteryCharacteristic != null &&
					cosmoBikeConfigCharacteristic != null &&
					cosmoBikeNameCharacteristic != null;
		}

		@Override
		protected Deque<Request> initGatt(final BluetoothGatt gatt) {
			// Requests run in list order, one at a time. Each enables notifications by writing
			// that characteristic's client configuration descriptor.
			final LinkedList<Request> requests = new LinkedList<>();

            requests.add(Request.newEnableNotificationsRequest(cosmoHwRevCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoFwRevCharacteristic));

            requests.add(Request.newEnableNotificationsRequest(cosmoBikeStateCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeBatteryCharacteristic));

            // Command and name also get notifications enabled. broadcastUpdate has no branch for
            // their UUIDs, so a value pushed on them reaches onCharacteristicNotified but fires no
            // callback.
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeCommandCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeConfigCharacteristic));
            requests.add(Request.newEnableNotificationsRequest(cosmoBikeNameCharacteristic));

            // DFU is enabled last, after every other characteristic.
            requests.add(Request.newEnableNotificationsRequest(cosmoDfuCharacteristic));
			return requests;
		}

		// Nothing is cleared here, so the cached characteristic fields stay set after a disconnect
		// until the next discovery overwrites them.
		@Override
		protected void onDeviceDisconnected() {
		}

		@Override
		protected void onDeviceReady() {
			super.onDeviceReady();
		}

		@Override
		protected void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
		}

		@Override
		protected void onCharacteristicNotified(final BluetoothGatt gatt,
												final BluetoothGattCharacteristic characteristic) {
			// Notifications and reads share one decoder, so a value produces the same callback
			// whichever way it arrives.
			broadcastUpdate(gatt.getDevice(), characteristic);
		}

		@Override
		protected void onCharacteristicRead(final BluetoothGatt gatt,
											final BluetoothGattCharacteristic characteristic) {
			broadcastUpdate(gatt.getDevice(), characteristic);
		}

		@Override
		protected void onConnectionUpdated(final int interval, final int latency, final int timeout) {
			super.onConnectionUpdated(interval, latency, timeout);
		}
	};

	/**
	 * Calls BluetoothGatt's hidden refresh method through reflection. Any exception, including a
	 * missing method, makes it return false.
	 */
	private boolean refreshDeviceCache(final BluetoothGatt gatt) {
		try {
			final Method refreshMethod = gatt.getClass()
					.getMethod("refresh");
			if (refreshMethod != null) {
				return ((Boolean) refreshMethod.invoke(gatt)).booleanValue();
			}
		} catch (final Exception e) {
		}
		return false;
	}

	/**
	 * With autoConnect, Android waits for the bike to come into range instead of making a single
	 * direct, timed connection attempt.
	 */
	@Override
	protected boolean shouldAutoConnect() {
		// If you want to connect to the device using autoConnect flag = true, return true here.
		return true;
	}

	@Override
	public void close() {
		super.close();

		// onGattClose runs after super.close(), so listeners hear of it only once the library has
		// released the connection.
		mCallbacks.onGattClose();
	}

	public void writeToCosmoBikeCommandCharacteristic(final byte[] command) {
		// Before discovery, or when the characteristic was not found, the command is dropped
		// without any error being reported.
		if (cosmoBikeCommandCharacteristic != null) {
			writeCharacteristic(cosmoBikeCommandCharacteristic, command);
		}
	}

	/**
	 * Works like the command writer: the caller supplies the encoded name bytes, and nothing is
	 * sent while the field is null.
	 */
	public void writeToCosmoBikeNameCharacteristic(final byte[] bikeName) {
		if (cosmoBikeNameCharacteristic != null) {
			writeCharacteristic(cosmoBikeNameCharacteristic, bikeName);
		}
	}

	/**
	 * The result arrives asynchronously through onCharacteristicRead, then broadcastUpdate, then
	 * onStateReceived or onCrash. Nothing is returned here.
	 */
	public void readFromCosmoBikeStateCharacteristic() {
		if (cosmoBikeStateCharacteristic != null) {
			readCharacteristic(cosmoBikeStateCharacteristic);
		}
	}

	public void readFromCosmoBikeBatteryCharacteristic() {
		if (cosmoBikeBatteryCharacteristic != null) {
			readCharacteristic(cosmoBikeBatteryCharacteristic);
		}
	}

	public void readFromCosmoBikeConfigCharacteristic() {
		if (cosmoBikeConfigCharacteristic != null) {
			readCharacteristic(cosmoBikeConfigCharacteristic);
		}
	}

	public void readFromCosmoHwRevCharacteristic() {
		if (cosmoHwRevCharacteristic != null) {
			readCharacteristic(cosmoHwRevCharacteristic);
		}
	}

	public void readFromCosmoFwRevCharacteristic() {
		if (cosmoFwRevCharacteristic != null) {
			readCharacteristic(cosmoFwRevCharacteristic);
		}
	}

	/**
	 * Sends a fixed one-byte payload to the DFU characteristic. Like the other writers, it does
	 * nothing if that characteristic was not found.
	 */
	public void switchToDfuMode() {
		if (cosmoDfuCharacteristic != null) {
			byte[] command = {(byte)0x01};
			writeCharacteristic(cosmoDfuCharacteristic, command);
		}
	}

	/**
	 * Decodes a read or notified characteristic value and forwards it to the callbacks.
	 *
	 * @param device the device
	 * @param characteristic the characteristic read from
	 */
	private void broadcastUpdate(final BluetoothDevice device, final BluetoothGattCharacteristic characteristic) {
		// Dispatches on the characteristic UUID. Command, name and DFU match no branch, and an
		// empty or null value is skipped in every branch.
		if (COSMO_BIKE_STATE_CHARACTERISTIC.equals(characteristic.getUuid())) {
			final byte[] value = characteristic.getValue();
			if (value != null && value.length > 0) {
				// FORMAT_UINT8 reads byte 0 as 0 to 255. The crash branch reads no further bytes,
				// so a one-byte value [2] is enough to trigger onCrash.
				final int state = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				// state 2 signals a crash
				if (state == 2) {
					mCallbacks.onCrash(device);
				} 
				else {
					// Any other state needs at least five bytes: state, brake, warning, position
					// light, turn signal. Each is an unsigned byte from 0 to 255. For example,
					// [1, 10, 20, 30, 200] gives state 1, brake 10, warning 20, position light 30,
					// turn signal 200.
					final int brakeState         = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 1);
					final int warningState       = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 2);
					final int positionLightState = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 3);
					final int turnSignalState    = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 4);
					// The raw byte array is passed along as well, so listeners can read any bytes
					// past offset 4.
					mCallbacks.onStateReceived(device, state, brakeState, warningState, positionLightState, turnSignalState, value);
				}
 			}
		} else if (COSMO_BIKE_BATTERY_CHARACTERISTIC.equals(characteristic.getUuid())) {
			final byte[] value = characteristic.getValue();
			if (value != null && value.length > 0) {
				// Battery is the single unsigned byte at offset 0. For example, [0x50] gives 80
				// and [0xFF] gives 255 rather than -1.
				final int batteryLevel = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				mCallbacks.onBatteryLevelReceived(device, batteryLevel);
			}
		} else if (COSMO_BIKE_CONFIG_CHARACTERISTIC.equals(characteristic.getUuid())) {
			final byte[] value = characteristic.getValue();
			if (value != null && value.length > 0) {
				// Mode is decoded the same way as battery: one unsigned byte at offset 0, passed
				// to onCosmoMode unchanged.
				final int mode = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
				mCallbacks.onCosmoMode(device, mode);
			}
		} else if (COSMO_HW_REV_CHARACTERISTIC.equals(characteristic.getUuid())) {
			final byte[] hwrev = characteristic.getValue();
			if (hwrev != null && hwrev.length > 0) {
				// The whole value is decoded as UTF-8 with no trimming. For example, bytes [0x31,
				// 0x2E, 0x30] give "1.0", and any trailing zero bytes would remain in the string.
				mCallbacks.onCosmoHwRev(device, new String(hwrev, StandardCharsets.UTF_8));
			}
		} else if (COSMO_FW_REV_CHARACTERISTIC.equals(characteristic.getUuid())) {
			final byte[] fwrev = characteristic.getValue();
			if (fwrev != null && fwrev.length > 0) {
				// Firmware revision is decoded exactly like the hardware revision above.
				mCallbacks.onCosmoFwRev(device, new String(fwrev, StandardCharsets.UTF_8));
			}
		}
	}
}
