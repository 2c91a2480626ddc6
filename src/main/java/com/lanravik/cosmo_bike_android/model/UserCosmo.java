/*
 * Carries the user's account fields as plain get/set properties and is Serializable. Nothing is
 * validated or defaulted, so every field starts null. No equals or hashCode is defined, so two
 * instances are equal only when they are the same object.
 */
package com.lanravik.cosmo_bike_android.model;

import java.io.Serializable;

/**
 *
 * UserCosmo pojo : the user as the server sends it
 *
 */
public class UserCosmo implements Serializable {

	private String email;
	private String firstName;
	private String lastName;
	private String country;
	private String senderPhone;
	private String token;
	/**
	 * Boxed, so it can be null; unboxing a null getCivility result to int throws.
	 */
	private Integer civility;

	@Override
	public String toString() {
		// Writes every field, the token included, each string in quotes; a null field prints as
		// null, e.g. email='null'.
		return "UserCosmo{" + "email='" + email + '\'' + ", firstName='" + firstName + '\'' + ", lastName='" + lastName + '\'' + ", country='"
			+ country + '\'' + ", senderPhone='" + senderPhone + '\'' + ", token='" + token + '\'' + ", civility=" + civility + '}';
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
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

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getSenderPhone() {
		return senderPhone;
	}

	public void setSenderPhone(String senderPhone) {
		this.senderPhone = senderPhone;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Integer getCivility() {
		return civility;
	}

	public void setCivility(Integer civility) {
		this.civility = civility;
	}
}
