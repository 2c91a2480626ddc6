/*
 * Wraps a key-to-value map and reads typed values from it, returning -1 for missing numbers and
 * null for missing strings, so a stored -1 looks the same as an absent key.
 */
package com.lanravik.cosmo_bike_android.model;

import com.lanravik.cosmo_bike_android.util.FormatUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Serializable TrackingWrapper : extracts values from a tracking data map
 */
public class TrackingWrapper implements Serializable {

	private Map<String, Object> data = new HashMap<>();

	public TrackingWrapper(Map<String, Object> trackingData) {
		this.data = trackingData;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}

    public double getDouble(final String key) {
        return extractDoubleValue(data, key);
    }

	public String getString(final String key) {
		String value = null;
		// A present value that is not a String makes the cast throw.
		if (data.containsKey(key)) {
			value = (String) data.get(key);
		}
		return value;
	}

	public String getStringDate(final String key) {
		String value = null;
		if (data.containsKey(key)) {
			value = FormatUtils.convertFromServer(((String) data.get(key)));
		}
		return value;
	}

	public long getLong(final String key) {
		return extractLongValue(data, key);
	}

	/**
	 * Integer and Long values are widened to long; any other type, such as Double, yields -1.
	 */
	public static long extractLongValue(Map<String, Object> data, String key) {
		long value = -1;
		if (data.containsKey(key)) {
			if (data.get(key) instanceof Integer) {
				value = (Integer) data.get(key);
			} else if (data.get(key) instanceof Long) {
				value = (Long) data.get(key);
			}
		}
		return value;
	}

	public static double extractDoubleValue(Map<String, Object> data, String key) {
		double value = -1d;
		if (data.containsKey(key)) {
			// A present value must be a Double or the cast throws; a key mapped to null throws on
			// unboxing.
			value = (Double) data.get(key);
		}
		return value;
	}
}
