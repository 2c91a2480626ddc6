// Stand-in for the Nordic BLE library's no.nordicsemi.android.ble.BleManager, at the API that the
// app's CosmoBikeBleManager and CosmoBikeRemoteBleManager call (the library is not served at that
// API). A small working replacement over android.bluetooth.
package no.nordicsemi.android.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.util.Deque;
import java.util.LinkedList;
import java.util.UUID;

/**
 * One GATT link to one device. connect() opens it with shouldAutoConnect(), discovers the
 * services, asks isRequiredServiceSupported (false: onDeviceNotSupported, then disconnect), runs
 * the requests of initGatt one at a time, then calls onDeviceReady. Reads and writes asked for
 * while connected are queued and run one at a time after those. A drop of the link that was not
 * asked for is a link loss: onLinklossOccur, and the link stays open so that it comes back when the
 * device does. A GATT error while connecting goes to onError, then close() is called. Every
 * callback runs on the main thread; the public methods may be called from any thread.
 */
public abstract class BleManager<E extends BleManagerCallbacks> {
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_SERVICE = UUID.fromString("0000180F-0000-1000-8000-00805f9b34fb");
	private static final UUID BATTERY_LEVEL_CHARACTERISTIC = UUID.fromString("00002A19-0000-1000-8000-00805f9b34fb");

	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	protected E mCallbacks;

	// All fields below are used on the main thread only, except connected, which isConnected reads.
	private BluetoothDevice device;
	private BluetoothGatt gatt;
	private volatile boolean connected;
	/** The open link waits for the device: after connect(), and after a link loss. */
	private boolean connecting;
	private boolean userDisconnected;
	private boolean ready;
	/** A GATT operation has started and its callback has not come yet. */
	private boolean busy;
	private Deque<Request> initQueue;
	private final Deque<Request> taskQueue = new LinkedList<>();

	public BleManager(@NonNull final Context context) {
		this.context = context;
	}

	public void setGattCallbacks(@NonNull final E callbacks) {
		mCallbacks = callbacks;
	}

	@NonNull
	protected abstract BleManagerGattCallback getGattCallback();

	/** The autoConnect flag given to connectGatt. */
	protected boolean shouldAutoConnect() {
		return false;
	}

	/**
	 * Connects to the device. Nothing is done while connected, or while a connection to the same
	 * device is pending; a link left open to another device, or after a disconnect, is closed
	 * first.
	 */
	public void connect(final BluetoothDevice device) {
		runOnMain(() -> {
			if (connected || (connecting && gatt != null && device.equals(this.device))) {
				return;
			}
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
			this.device = device;
			userDisconnected = false;
			connecting = true;
			mCallbacks.onDeviceConnecting(device);
			gatt = device.connectGatt(context, shouldAutoConnect(), new GattCallback());
		});
	}

	/** Drops the link, or gives up a pending connection. The link is not closed. */
	public void disconnect() {
		runOnMain(() -> {
			userDisconnected = true;
			connecting = false;
			if (gatt != null) {
				if (connected) {
					mCallbacks.onDeviceDisconnecting(device);
				}
				gatt.disconnect();
			}
		});
	}

	/** Closes the link; it reports nothing more. */
	public void close() {
		runOnMain(() -> {
			if (gatt != null) {
				gatt.close();
				gatt = null;
			}
			connected = false;
			connecting = false;
			resetQueues();
		});
	}

	public boolean isConnected() {
		return connected;
	}

	/** Queues a read; false when not connected. The value comes to onCharacteristicRead. */
	protected final boolean readCharacteristic(final BluetoothGattCharacteristic characteristic) {
		return characteristic != null && enqueue(Request.newReadRequest(characteristic));
	}

	/** Queues a write of the value; false when not connected. */
	protected final boolean writeCharacteristic(final BluetoothGattCharacteristic characteristic, final byte[] value) {
		return characteristic != null && value != null && enqueue(Request.newWriteRequest(characteristic, value));
	}

	private boolean enqueue(final Request request) {
		if (!connected) {
			return false;
		}
		runOnMain(() -> {
			taskQueue.add(request);
			nextRequest();
		});
		return true;
	}

	private void runOnMain(final Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			handler.post(runnable);
		}
	}

	private void resetQueues() {
		ready = false;
		busy = false;
		initQueue = null;
		taskQueue.clear();
	}

	/** Starts the next request unless one is running: initGatt's first, then the others. */
	private void nextRequest() {
		if (busy || gatt == null || !connected) {
			return;
		}
		final Request request;
		if (initQueue != null) {
			request = initQueue.poll();
			if (request == null) {
				initQueue = null;
				ready = true;
				getGattCallback().onDeviceReady();
				nextRequest();
				return;
			}
		} else if (ready) {
			request = taskQueue.poll();
		} else {
			return;
		}
		if (request == null) {
			return;
		}
		busy = true;
		if (!execute(request)) {
			busy = false;
			nextRequest();
		}
	}

	private boolean execute(final Request request) {
		final BluetoothGattCharacteristic characteristic = request.characteristic;
		if (characteristic == null) {
			return false;
		}
		switch (request.type) {
			case ENABLE_NOTIFICATIONS: {
				if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
						|| !gatt.setCharacteristicNotification(characteristic, true)) {
					return false;
				}
				final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
				if (descriptor == null) {
					return false;
				}
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				return gatt.writeDescriptor(descriptor);
			}
			case READ:
				return gatt.readCharacteristic(characteristic);
			case WRITE:
				characteristic.setValue(request.value);
				return gatt.writeCharacteristic(characteristic);
			default:
				return false;
		}
	}

	private void onConnectionState(final int status, final int newState) {
		if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
			if (!connecting) {
				// A pending connection that disconnect() gave up.
				return;
			}
			connecting = false;
			connected = true;
			mCallbacks.onDeviceConnected(device);
			gatt.discoverServices();
			return;
		}
		if (newState != BluetoothProfile.STATE_DISCONNECTED) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError(device, "Error on connection state change", status);
			}
			return;
		}

		final boolean wasConnected = connected;
		connected = false;
		resetQueues();
		if (wasConnected && !userDisconnected) {
			connecting = true;
			mCallbacks.onLinklossOccur(device);
			getGattCallback().onDeviceDisconnected();
		} else if (status != BluetoothGatt.GATT_SUCCESS) {
			connecting = false;
			mCallbacks.onError(device, "Error on connection state change", status);
			close();
		} else {
			connecting = false;
			mCallbacks.onDeviceDisconnected(device);
			getGattCallback().onDeviceDisconnected();
		}
	}

	private void onServicesDiscovered(final int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mCallbacks.onError(device, "Error on discovering services", status);
			return;
		}
		if (!getGattCallback().isRequiredServiceSupported(gatt)) {
			mCallbacks.onDeviceNotSupported(device);
			disconnect();
			return;
		}
		mCallbacks.onServicesDiscovered(device, false);

		final Deque<Request> requests = getGattCallback().initGatt(gatt);
		initQueue = requests != null ? requests : new LinkedList<>();
		final BluetoothGattService batteryService = gatt.getService(BATTERY_SERVICE);
		if (batteryService != null && mCallbacks.shouldEnableBatteryLevelNotifications(device)) {
			initQueue.add(Request.newEnableNotificationsRequest(batteryService.getCharacteristic(BATTERY_LEVEL_CHARACTERISTIC)));
		}
		nextRequest();
	}

	/** Ends the running request; a failed one goes to onError. */
	private void onRequestDone(final int status, final String error) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			mCallbacks.onError(device, error, status);
		}
		busy = false;
		nextRequest();
	}

	/**
	 * Receives the framework's callbacks for one link and hands them to the main thread, where
	 * those of a link that has since been closed or replaced are dropped.
	 */
	private final class GattCallback extends BluetoothGattCallback {

		private void post(final BluetoothGatt from, final Runnable runnable) {
			handler.post(() -> {
				if (from == gatt) {
					runnable.run();
				}
			});
		}

		@Override
		public void onConnectionStateChange(final BluetoothGatt from, final int status, final int newState) {
			post(from, () -> onConnectionState(status, newState));
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt from, final int status) {
			post(from, () -> BleManager.this.onServicesDiscovered(status));
		}

		@Override
		public void onCharacteristicRead(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic, final int status) {
			final byte[] value = characteristic.getValue();
			post(from, () -> {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					characteristic.setValue(value);
					getGattCallback().onCharacteristicRead(from, characteristic);
				}
				onRequestDone(status, "Error on reading characteristic");
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic, final int status) {
			post(from, () -> {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					getGattCallback().onCharacteristicWrite(from, characteristic);
				}
				onRequestDone(status, "Error on writing characteristic");
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt from, final BluetoothGattDescriptor descriptor, final int status) {
			post(from, () -> onRequestDone(status, "Error on writing descriptor"));
		}

		@Override
		public void onCharacteristicChanged(final BluetoothGatt from, final BluetoothGattCharacteristic characteristic) {
			final byte[] value = characteristic.getValue();
			post(from, () -> {
				characteristic.setValue(value);
				if (BATTERY_LEVEL_CHARACTERISTIC.equals(characteristic.getUuid())) {
					if (value != null && value.length > 0) {
						mCallbacks.onBatteryValueReceived(device, value[0] & 0xFF);
					}
				} else {
					getGattCallback().onCharacteristicNotified(from, characteristic);
				}
			});
		}

		@Override
		public void onConnectionUpdated(final BluetoothGatt from, final int interval, final int latency, final int timeout, final int status) {
			post(from, () -> {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					getGattCallback().onConnectionUpdated(interval, latency, timeout);
				}
			});
		}
	}

	/**
	 * What a manager does with its device: which services it requires, what runs before the device
	 * is ready, and what to do with values read, written and notified.
	 */
	protected abstract class BleManagerGattCallback {

		/** Called once services are discovered; false rejects the device. */
		protected abstract boolean isRequiredServiceSupported(@NonNull BluetoothGatt gatt);

		/** The requests to run, in order, before the device is ready. */
		protected abstract Deque<Request> initGatt(@NonNull BluetoothGatt gatt);

		/** The link went down (asked for or lost). */
		protected abstract void onDeviceDisconnected();

		/** Every request of initGatt has run. */
		protected void onDeviceReady() {
			mCallbacks.onDeviceReady(device);
		}

		protected void onCharacteristicRead(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
		}

		protected void onCharacteristicWrite(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
		}

		protected void onCharacteristicNotified(@NonNull final BluetoothGatt gatt, @NonNull final BluetoothGattCharacteristic characteristic) {
		}

		/** The connection interval (in 1.25 ms units), slave latency and timeout (in 10 ms units). */
		protected void onConnectionUpdated(final int interval, final int latency, final int timeout) {
		}
	}
}
