// Stand-in for the Legacy DFU bootloader of a Cosmo bike light or remote seen over Bluetooth LE: a
// plain stand-in on Robolectric's Bluetooth shadows, for the tests and the app's start under
// Robolectric.
package com.lanravik.cosmo_bike_android.devices;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * What a Cosmo device switched to DFU mode comes up as: the Legacy DFU service, version 0.6, for
 * an application image. The requests come to the control point, the data to the packet
 * characteristic: start (then the three image sizes), init packet (its last two bytes the image's
 * CRC16), receive image (then the image), validate against that CRC, activate and reset. Each step
 * is answered with a notification [0x10, request, status] on the control point. On activation the
 * bootloader drops and the device comes back with the version that the image carries (ASCII at its
 * start, ended by a zero byte); on a reset it comes back as it was.
 */
public class CosmoBootloader extends CosmoDevice {
    public static final UUID DFU_SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    public static final UUID CONTROL_POINT = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    public static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    public static final UUID VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    private static final int START = 1;
    private static final int INIT = 2;
    private static final int RECEIVE = 3;
    private static final int VALIDATE = 4;
    private static final int ACTIVATE = 5;
    private static final int RESET = 6;
    private static final int RESPONSE = 0x10;

    private static final int SUCCESS = 1;
    private static final int INVALID_STATE = 2;
    private static final int NOT_SUPPORTED = 3;
    private static final int DATA_SIZE_EXCEEDS_LIMIT = 4;
    private static final int CRC_ERROR = 5;
    private static final int OPERATION_FAILED = 6;

    private final CosmoDevice device;
    /** The request the data written belongs to. */
    private int request;
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private int imageSize;
    private byte[] init;
    private byte[] image;

    /** The bootloader of this device, at this address (the device's, last byte plus one). */
    CosmoBootloader(final String address, final CosmoDevice device) {
        super(address, "DfuTarg", 0);
        this.device = device;
        addService(DFU_SERVICE, CONTROL_POINT, PACKET, VERSION);
        setValue(VERSION, new byte[]{6, 0});
    }

    /** The DFU service writes from its own thread; the bootloader works on its radio. */
    @Override
    protected void onWritten(final UUID characteristic, final byte[] value) {
        post(() -> {
            if (CONTROL_POINT.equals(characteristic)) {
                onRequest(value);
            } else if (PACKET.equals(characteristic)) {
                onData(value);
            }
        });
    }

    private void onRequest(final byte[] value) {
        final int op = value[0];
        if (op == INIT && value.length > 1 && value[1] == 1) {
            init = data.toByteArray();
            answer(INIT, request == INIT && init.length >= 2 ? SUCCESS : OPERATION_FAILED);
            return;
        }
        request = op;
        data.reset();
        if (op == VALIDATE) {
            answer(VALIDATE, image == null || init == null ? INVALID_STATE
                    : crc16(image) == ((init[init.length - 2] & 0xFF) | (init[init.length - 1] & 0xFF) << 8) ? SUCCESS
                    : CRC_ERROR);
        } else if (op == ACTIVATE || op == RESET) {
            dropLink();
            String version = null;
            if (op == ACTIVATE && image != null) {
                int end = 0;
                while (end < image.length && image[end] != 0) {
                    end++;
                }
                version = new String(image, 0, end, StandardCharsets.US_ASCII);
            }
            device.leaveBootloader(version);
        } else if (op != START && op != INIT && op != RECEIVE) {
            answer(op, NOT_SUPPORTED);
        }
    }

    private void onData(final byte[] value) {
        data.write(value, 0, value.length);
        if (request == START && data.size() == 12) {
            final ByteBuffer sizes = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
            imageSize = sizes.getInt() + sizes.getInt() + sizes.getInt();
            image = null;
            answer(START, SUCCESS);
        } else if (request == RECEIVE && data.size() >= imageSize) {
            image = data.toByteArray();
            answer(RECEIVE, data.size() == imageSize ? SUCCESS : DATA_SIZE_EXCEEDS_LIMIT);
        }
    }

    private void answer(final int op, final int status) {
        notifyValue(CONTROL_POINT, new byte[]{RESPONSE, (byte) op, (byte) status});
    }

    /** CRC-16-CCITT, starting at 0xFFFF. */
    private static int crc16(final byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
            crc &= 0xFFFF;
        }
        return crc;
    }
}
