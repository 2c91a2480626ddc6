package com.lanravik.cosmo_bike_android.model;

import com.here.android.mpa.common.GeoCoordinate;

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

	/** A position without text; an unknown altitude is kept as 0. */
	public NavPosition(GeoCoordinate coordinate) {
		this.latitude = coordinate.getLatitude();
		this.longitude = coordinate.getLongitude();
		if (coordinate.getAltitude() != GeoCoordinate.UNKNOWN_ALTITUDE) {
			this.altitude = coordinate.getAltitude();
		}
	}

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
