/*
 * Holds a trusted contact's name, phone and two per-contact switches, and is Serializable.
 * Identity rests on the phone alone: equals and hashCode read only phone, so two contacts with one
 * number but different names are equal and collapse into one entry in a hash set or map.
 */
package com.lanravik.cosmo_bike_android.model;

import java.io.Serializable;

/**
 *
 * Contact pojo : a trusted contact, equal to another with the same phone
 *
 */
public class Contact implements Serializable {

	private String firstName;
	private String lastName;
	private String phone;
	private boolean crashNotificationEnabled;
	private boolean locationShared;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Contact)) {
			return false;
		}
		Contact contact = (Contact) o;
		// Two contacts with null phones are equal; a null phone never equals a set one.
		return phone != null ? phone.equals(contact.phone) : contact.phone == null;
	}

	@Override
	public int hashCode() {
		// 0 for a null phone keeps this consistent with equals.
		return phone != null ? phone.hashCode() : 0;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public boolean isCrashNotificationEnabled() {
		return crashNotificationEnabled;
	}

	public void setCrashNotificationEnabled(boolean crashNotificationEnabled) {
		this.crashNotificationEnabled = crashNotificationEnabled;
	}

	public boolean isLocationShared() {
		return locationShared;
	}

	public void setLocationShared(boolean locationShared) {
		this.locationShared = locationShared;
	}
}
