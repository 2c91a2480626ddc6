/*
 * Converts a colon-separated Bluetooth address string into a reversed six-byte array, and renders
 * byte arrays as uppercase hex text.
 */
package com.lanravik.cosmo_bike_android.ble;

public class BleUtils {
	private static final String TAG = BleUtils.class.getSimpleName();

	// Constants
	private static final int STR_ADDRESS_LENGTH = 17;
	private static final int ADDRESS_LENGTH = 6;

	public static byte[] addressToBytes(String address) {
		byte[] data = null;

		// Only the 17-character form, six hex pairs with separators, is parsed; any other length
		// or a null returns null.
		if (address != null && address.length() == STR_ADDRESS_LENGTH) {
			data = new byte[ADDRESS_LENGTH];
			boolean bValid = true;

			for (int i=0; i<ADDRESS_LENGTH; bValid = true, i++) {
				try {
					// Pair i starts at character i*3, and the separator characters are never
					// checked. For "01:23:45:67:89:AB", "01" lands in data[5] and "AB" in data[0].
					data[ADDRESS_LENGTH - 1 - i] = Integer.valueOf(address.substring(i*3, i*3+2), 16).byteValue();
				} catch (NumberFormatException e) {
					bValid = false;
				}

				if (!bValid) {
					data = null;
					break;
				}
			}
		}

		return data;
	}

	public static String bytesToHexa(byte[] output) {
		StringBuilder builder = new StringBuilder();
		if (output != null) {
			for (byte b : output) {
				// Negative bytes still give two digits, e.g. -1 prints "FF"; no separators are
				// added.
				builder.append(String.format("%02X", b));
			}
		} 
		else {
			builder.append("Null data");
		}

		return builder.toString();
	}

}
