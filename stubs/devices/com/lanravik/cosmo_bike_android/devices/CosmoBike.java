// Stand-in for a Cosmo bike light seen over Bluetooth LE: a plain stand-in on Robolectric's
// Bluetooth shadows, for the tests and the app's start under Robolectric.
package com.lanravik.cosmo_bike_android.devices;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * A Cosmo bike light: manufacturer id 0xBC60 and the services and characteristics that
 * CosmoBikeBleManager looks for. Reads return the state (state byte then four more), the battery
 * in percent, the mode (0 helmet, 1 seat) and the revisions; commands written are kept, a mode
 * command (0x50, mode) changes the mode, a name written renames the light, which restarts, and
 * [01] written to the DFU characteristic switches it to its bootloader (CosmoBootloader).
 */
public class CosmoBike extends CosmoDevice {
    public static final int MANUFACTURER_ID = 0xBC60;

    public static final UUID DVS_SERVICE = UUID.fromString("B2651550-9379-cf1b-0061-74696b6f794b");
    public static final UUID DRX_SERVICE = UUID.fromString("B2651551-9379-cf1b-0061-74696b6f794b");
    public static final UUID DTX_SERVICE = UUID.fromString("B2651552-9379-cf1b-0061-74696b6f794b");
    public static final UUID DFU = UUID.fromString("B2650001-9379-cf1b-0061-74696b6f794b");
    public static final UUID HW_REV = UUID.fromString("B2650010-9379-cf1b-0061-74696b6f794b");
    public static final UUID FW_REV = UUID.fromString("B2650020-9379-cf1b-0061-74696b6f794b");
    public static final UUID NAME = UUID.fromString("B2650100-9379-cf1b-0061-74696b6f794b");
    public static final UUID COMMAND = UUID.fromString("B2650200-9379-cf1b-0061-74696b6f794b");
    public static final UUID BATTERY = UUID.fromString("B2651000-9379-cf1b-0061-74696b6f794b");
    public static final UUID STATE = UUID.fromString("B2652000-9379-cf1b-0061-74696b6f794b");
    public static final UUID CONFIG = UUID.fromString("B2653000-9379-cf1b-0061-74696b6f794b");

    /** The crash state. */
    public static final int STATE_CRASH = 2;

    private static final int MODE_COMMAND = 0x50;

    /** A light in helmet mode, state 1, battery full, revisions "1.0" and "1.0.0". */
    public CosmoBike(final String address, final String name) {
        super(address, name, MANUFACTURER_ID);
        addService(DVS_SERVICE, DFU, HW_REV, FW_REV);
        addService(DRX_SERVICE, NAME, COMMAND);
        addService(DTX_SERVICE, BATTERY, STATE, CONFIG);
        setValue(NAME, name.getBytes(StandardCharsets.UTF_8));
        setValue(STATE, new byte[]{1, 0, 0, 0, 0});
        setValue(BATTERY, new byte[]{100});
        setValue(CONFIG, new byte[]{0});
        setRevisions("1.0", "1.0.0");
    }

    /** The state: the state byte and the four bytes after it; notified. */
    public void setState(final int... state) {
        final byte[] value = new byte[state.length];
        for (int i = 0; i < state.length; i++) {
            value[i] = (byte) state[i];
        }
        notifyValue(STATE, value);
    }

    /** The light has crashed: state 2, notified. */
    public void crash() {
        setState(STATE_CRASH, 0, 0, 0, 0);
    }

    /** The battery level in percent; notified. */
    public void setBattery(final int percent) {
        notifyValue(BATTERY, new byte[]{(byte) percent});
    }

    /** The mode: 0 helmet, 1 seat; notified. */
    public void setMode(final int mode) {
        notifyValue(CONFIG, new byte[]{(byte) mode});
    }

    public int getMode() {
        return characteristic(CONFIG).getValue()[0] & 0xFF;
    }

    public void setRevisions(final String hardware, final String firmware) {
        setValue(HW_REV, hardware.getBytes(StandardCharsets.UTF_8));
        setValue(FW_REV, firmware.getBytes(StandardCharsets.UTF_8));
    }

    /** The commands written, oldest first. */
    public List<byte[]> getCommands() {
        return getWritten(COMMAND);
    }

    @Override
    protected void onWritten(final UUID characteristic, final byte[] value) {
        if (COMMAND.equals(characteristic) && value.length == 2 && (value[0] & 0xFF) == MODE_COMMAND) {
            setValue(CONFIG, new byte[]{value[1]});
        } else if (NAME.equals(characteristic)) {
            setName(new String(value, StandardCharsets.ISO_8859_1));
            restart();
        } else if (DFU.equals(characteristic) && value.length == 1 && value[0] == 1) {
            startBootloader(FW_REV);
        }
    }
}
