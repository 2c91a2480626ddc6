package com.lanravik.cosmo_bike_android.model;

import java.io.Serializable;

/**
 *
 * NavPosition pojo : a position on the map, with a text to show
 *
 */
public class NavPosition implements Serializable {

	private double latitude;
	private double longitude;
	private double altitude;
	private String text;

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public String getText() {
		return text;
	}
}
