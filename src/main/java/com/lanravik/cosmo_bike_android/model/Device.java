package com.lanravik.cosmo_bike_android.model;

/**
 *
 * Device pojo : a Cosmo bike light or remote, equal to another with the same MAC address
 *
 */
public class Device {

	public enum DeviceType {
		COSMO_BIKE, COSMO_REMOTE
	}

	private String name;
	private String macAddress;
	private String type;
	private boolean connected;
	/**
	 * -1 until the device reports its battery level.
	 */
	private int battery = -1;
	/**
	 * null until the device reports its mode.
	 */
	private Boolean helmetMode;
	private String firmwareVersion;
	private String hardwareVersion;

	public Device(String name, String macAddress, String type, boolean connected) {
		this.name = name;
		this.macAddress = macAddress;
		this.type = type;
		this.connected = connected;
	}

	/**
	 * Nordic's buttonless bootloader advertises the MAC address with its last byte plus one.
	 */
	public String getDfuAddress() {
		int last = (Integer.parseInt(macAddress.substring(macAddress.length() - 2), 16) + 1) & 0xFF;
		return macAddress.substring(0, macAddress.length() - 2) + String.format("%02X", last);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Device)) {
			return false;
		}
		Device device = (Device) o;
		return macAddress != null ? macAddress.equals(device.macAddress) : device.macAddress == null;
	}

	@Override
	public int hashCode() {
		return macAddress != null ? macAddress.hashCode() : 0;
	}

	public String getName() {
		return name;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public boolean isConnected() {
		return connected;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public int getBattery() {
		return battery;
	}

	public void setBattery(int battery) {
		this.battery = battery;
	}

	public Boolean getHelmetMode() {
		return helmetMode;
	}

	public void setHelmetMode(boolean helmetMode) {
		this.helmetMode = helmetMode;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public void setHardwareVersion(String hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}
}
