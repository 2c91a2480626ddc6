// Stand-in for a Cosmo remote seen over Bluetooth LE: a plain stand-in on Robolectric's Bluetooth
// shadows, for the tests and the app's start under Robolectric.
package com.lanravik.cosmo_bike_android.devices;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

/**
 * A Cosmo remote: manufacturer id 0xBC61 and the services and characteristics that
 * CosmoBikeRemoteBleManager looks for. A press sets and notifies its action; commands written are
 * kept. It restarts after a name written, which renames it, and after the bikes' addresses (17,
 * 18 or 19 then the addresses), then with no action pending; [01] written to the DFU
 * characteristic switches it to its bootloader (CosmoBootloader).
 */
public class CosmoRemote extends CosmoDevice {
    public static final int MANUFACTURER_ID = 0xBC61;

    public static final UUID DVS_SERVICE = UUID.fromString("B3651550-9379-cf1b-0061-74696b6f794b");
    public static final UUID DRX_SERVICE = UUID.fromString("B3651551-9379-cf1b-0061-74696b6f794b");
    public static final UUID DTX_SERVICE = UUID.fromString("B3651552-9379-cf1b-0061-74696b6f794b");
    public static final UUID DFU = UUID.fromString("B3650001-9379-cf1b-0061-74696b6f794b");
    public static final UUID HW_REV = UUID.fromString("B3650010-9379-cf1b-0061-74696b6f794b");
    public static final UUID FW_REV = UUID.fromString("B3650020-9379-cf1b-0061-74696b6f794b");
    public static final UUID NAME = UUID.fromString("B3650100-9379-cf1b-0061-74696b6f794b");
    public static final UUID COMMAND = UUID.fromString("B3650200-9379-cf1b-0061-74696b6f794b");
    public static final UUID ACTION = UUID.fromString("B3652000-9379-cf1b-0061-74696b6f794b");

    private static final int BIKE1_ADDRESS = 17;
    private static final int BIKES_ADDRESSES = 19;

    /** A remote with no action pending (action 0x00), revisions "1.0" and "1.0.0". */
    public CosmoRemote(final String address, final String name) {
        super(address, name, MANUFACTURER_ID);
        addService(DVS_SERVICE, DFU, HW_REV, FW_REV);
        addService(DRX_SERVICE, NAME, COMMAND);
        addService(DTX_SERVICE, ACTION);
        setValue(NAME, name.getBytes(StandardCharsets.UTF_8));
        setValue(HW_REV, "1.0".getBytes(StandardCharsets.UTF_8));
        setValue(FW_REV, "1.0.0".getBytes(StandardCharsets.UTF_8));
    }

    /** A button pressed: the action bytes, notified. */
    public void press(final int... action) {
        final byte[] value = new byte[action.length];
        for (int i = 0; i < action.length; i++) {
            value[i] = (byte) action[i];
        }
        notifyValue(ACTION, value);
    }

    /** The commands written, oldest first. */
    public List<byte[]> getCommands() {
        return getWritten(COMMAND);
    }

    @Override
    protected void onWritten(final UUID characteristic, final byte[] value) {
        if (NAME.equals(characteristic)) {
            setName(new String(value, StandardCharsets.ISO_8859_1));
            restart();
        } else if (COMMAND.equals(characteristic) && value.length > 0
                && value[0] >= BIKE1_ADDRESS && value[0] <= BIKES_ADDRESSES) {
            setValue(ACTION, new byte[]{0});
            restart();
        } else if (DFU.equals(characteristic) && value.length == 1 && value[0] == 1) {
            startBootloader(FW_REV);
        }
    }
}
