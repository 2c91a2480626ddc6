// Stand-in for a Cosmo device (bike light or remote) seen over Bluetooth LE: a plain stand-in on
// Robolectric's Bluetooth shadows, for the tests and the app's start under Robolectric.
package com.lanravik.cosmo_bike_android.devices;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A device with a MAC address and a name that the phone's adapter finds (getRemoteDevice), that
 * advertises its manufacturer id, and that serves GATT services: each link the app opens with
 * connectGatt is answered on the main looper, reads return the characteristics' values, writes
 * are kept, and notifications reach the links that enabled them. Call everything on the main
 * thread, and idle the main looper to let the app's side run; links may be opened and written from
 * other threads, as a DFU service does.
 */
public abstract class CosmoDevice {
    /** The advertise flags of a Cosmo device: LE general discoverable, BR/EDR not supported. */
    public static final int ADVERTISE_FLAGS = 6;

    static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;
    private final int manufacturerId;
    private final List<BluetoothGattService> services = new ArrayList<>();
    private final Handler radio = new Handler(Looper.getMainLooper());

    /** Links the app opened, in order; their notifications enabled. */
    private final Map<BluetoothGatt, Set<UUID>> links = new ConcurrentHashMap<>();
    private final List<BluetoothGatt> linkOrder = new CopyOnWriteArrayList<>();
    /** Links waiting for the device to be in range. */
    private final List<BluetoothGatt> waiting = new ArrayList<>();
    private final Map<UUID, List<byte[]>> written = new ConcurrentHashMap<>();
    private boolean inRange = true;
    private int connectionStatus = BluetoothGatt.GATT_SUCCESS;
    /** How often an advertising device is seen by the scans running, in ms. */
    private static final long ADVERTISING_INTERVAL = 1000;
    private boolean advertising;
    /** How long a restart takes, in ms. */
    private static final long RESTART_TIME = 1000;
    /** The characteristic that reports the firmware version, while the bootloader runs. */
    private UUID firmwareRevision;

    protected CosmoDevice(final String address, final String name, final int manufacturerId) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.manufacturerId = manufacturerId;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewLink);
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    /** Links the app opened so far (connection attempts). */
    public int getConnectionAttempts() {
        return linkOrder.size();
    }

    /** A link is up. */
    public boolean isConnected() {
        for (BluetoothGatt gatt : linkOrder) {
            if (isUp(gatt)) {
                return true;
            }
        }
        return false;
    }

    /** The values written to a characteristic, oldest first. */
    public List<byte[]> getWritten(final UUID characteristic) {
        final List<byte[]> values = written.get(characteristic);
        return values != null ? new ArrayList<>(values) : new ArrayList<byte[]>();
    }

    /**
     * Answers each link opened from now on with this GATT status (133, the usual failure, or 0 to
     * accept connections again).
     */
    public void failConnections(final int status) {
        connectionStatus = status;
    }

    /**
     * Sends the advertisement (flags 6, complete name, manufacturer data with the id unless 0) to
     * the scans running now, then again every ADVERTISING_INTERVAL while in range and no link is
     * up, so scans started later see it on the main looper as a radio reports it, not inside
     * startScan.
     */
    public void advertise() {
        sendAdvertisement();
        if (!advertising) {
            advertising = true;
            radio.postDelayed(advertising(), ADVERTISING_INTERVAL);
        }
    }

    private Runnable advertising() {
        return new Runnable() {
            @Override
            public void run() {
                if (inRange && !isConnected()) {
                    sendAdvertisement();
                }
                radio.postDelayed(this, ADVERTISING_INTERVAL);
            }
        };
    }

    private void sendAdvertisement() {
        final ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                SystemClock.elapsedRealtimeNanos());
        final BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
            if (scan.scanCallback() != null && matches(scan.scanFilters(), result)) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    /** The device goes out of range: its links drop without the app asking (a link loss). */
    public void dropLink() {
        inRange = false;
        for (BluetoothGatt gatt : new ArrayList<>(linkOrder)) {
            if (isUp(gatt)) {
                shadowOf(gatt).notifyDisconnection(getAddress());
                waiting.add(gatt);
            }
        }
    }

    /** The device is back in range: the links waiting for it connect. */
    public void comeBack() {
        inRange = true;
        for (BluetoothGatt gatt : new ArrayList<>(waiting)) {
            waiting.remove(gatt);
            answer(gatt);
        }
    }

    /**
     * The device restarts: its links drop, then it comes back after RESTART_TIME with the
     * values set meanwhile.
     */
    protected final void restart() {
        radio.post(() -> {
            dropLink();
            radio.postDelayed(this::comeBack, RESTART_TIME);
        });
    }

    /**
     * The device switches to DFU mode: its links drop and its Legacy DFU bootloader comes up at
     * the address whose last byte is one more. After an update the device comes back reporting
     * the image's version in this characteristic.
     */
    protected final void startBootloader(final UUID firmwareRevision) {
        this.firmwareRevision = firmwareRevision;
        radio.post(() -> {
            dropLink();
            final String address = getAddress();
            final int last = (Integer.parseInt(address.substring(15), 16) + 1) & 0xFF;
            new CosmoBootloader(address.substring(0, 15) + String.format("%02X", last), this).advertise();
        });
    }

    /** The bootloader has reset: the device restarts, with the version installed unless null. */
    final void leaveBootloader(final String version) {
        if (version != null) {
            setValue(firmwareRevision, version.getBytes(StandardCharsets.UTF_8));
        }
        radio.postDelayed(this::comeBack, RESTART_TIME);
    }

    /** Posts to the device's radio, on the main looper. */
    final void post(final Runnable runnable) {
        radio.post(runnable);
    }

    /** Adds a service whose characteristics can all be read, written and notified. */
    protected final void addService(final UUID service, final UUID... characteristics) {
        final BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            final BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE) {
                // The app's links share this object with the device: the app clearing its copy
                // before a read (a null value) leaves the device's value, which the read returns.
                @Override
                public boolean setValue(final byte[] value) {
                    return value != null && super.setValue(value);
                }
            };
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            characteristic.setValue(new byte[]{0});
            gattService.addCharacteristic(characteristic);
        }
        services.add(gattService);
    }

    protected final BluetoothGattCharacteristic characteristic(final UUID uuid) {
        for (BluetoothGattService service : services) {
            final BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
            if (characteristic != null) {
                return characteristic;
            }
        }
        throw new IllegalArgumentException("No characteristic " + uuid);
    }

    /** Sets the value that reads return. */
    protected final void setValue(final UUID uuid, final byte[] value) {
        characteristic(uuid).setValue(value);
    }

    /** Sets the value and notifies it to every link up that enabled its notifications. */
    protected final void notifyValue(final UUID uuid, final byte[] value) {
        final BluetoothGattCharacteristic characteristic = characteristic(uuid);
        characteristic.setValue(value);
        for (BluetoothGatt gatt : new ArrayList<>(linkOrder)) {
            if (isUp(gatt) && links.get(gatt).contains(uuid)) {
                appCallback(gatt).onCharacteristicChanged(gatt, characteristic, value.clone());
            }
        }
    }

    /** What the device does with a value written by the app; it is already kept. */
    protected void onWritten(final UUID characteristic, final byte[] value) {
    }

    protected final void setName(final String name) {
        shadowOf(device).setName(name);
    }

    private boolean isUp(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        return shadow.isConnected() && !shadow.isClosed();
    }

    private BluetoothGattCallback appCallback(final BluetoothGatt gatt) {
        return ((DeviceSide) shadowOf(gatt).getGattCallback()).app;
    }

    private void onNewLink(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        for (BluetoothGattService service : services) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                shadow.allowCharacteristicNotification(characteristic);
            }
        }
        shadow.setGattCallback(new DeviceSide(gatt, shadow.getGattCallback()));
        links.put(gatt, ConcurrentHashMap.<UUID>newKeySet());
        linkOrder.add(gatt);
        // The radio answers after connectGatt has returned.
        final int status = connectionStatus;
        radio.post(() -> {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                if (!shadow.isClosed()) {
                    appCallback(gatt).onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
                }
            } else if (inRange) {
                answer(gatt);
            } else {
                waiting.add(gatt);
            }
        });
    }

    private void answer(final BluetoothGatt gatt) {
        if (!shadowOf(gatt).isClosed()) {
            links.get(gatt).clear();
            shadowOf(gatt).notifyConnection(getAddress());
        }
    }

    private byte[] advertisement() {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(ScanRecord.DATA_TYPE_FLAGS);
        out.write(ADVERTISE_FLAGS);
        final byte[] name = getName().getBytes(StandardCharsets.UTF_8);
        out.write(name.length + 1);
        out.write(ScanRecord.DATA_TYPE_LOCAL_NAME_COMPLETE);
        out.write(name, 0, name.length);
        if (manufacturerId != 0) {
            out.write(3);
            out.write(ScanRecord.DATA_TYPE_MANUFACTURER_SPECIFIC_DATA);
            out.write(manufacturerId & 0xFF);
            out.write((manufacturerId >> 8) & 0xFF);
        }
        return out.toByteArray();
    }

    private static boolean matches(final List<ScanFilter> filters, final ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sits between a link and the app's callback: keeps what the app writes and which
     * notifications it enables, then passes every callback on.
     */
    private final class DeviceSide extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;

        DeviceSide(final BluetoothGatt gatt, final BluetoothGattCallback app) {
            this.gatt = gatt;
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final byte[] value, final int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt g, final BluetoothGattCharacteristic c, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final byte[] value = c.getValue().clone();
                written.computeIfAbsent(c.getUuid(), k -> new CopyOnWriteArrayList<>()).add(value);
                onWritten(c.getUuid(), value);
            }
            app.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            if (CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid())) {
                final UUID uuid = d.getCharacteristic().getUuid();
                if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, d.getValue())) {
                    links.get(gatt).add(uuid);
                } else {
                    links.get(gatt).remove(uuid);
                }
            }
            // The radio answers after writeDescriptor has returned.
            radio.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status, final byte[] value) {
            app.onDescriptorRead(g, d, status, value);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt g, final BluetoothGattDescriptor d, final int status) {
            app.onDescriptorRead(g, d, status);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt g, final int mtu, final int status) {
            app.onMtuChanged(g, mtu, status);
        }
    }
}
