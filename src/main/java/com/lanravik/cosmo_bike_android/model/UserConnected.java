/*
 * Extends UserCosmo with an account id, password, language, body measures, unit choices and
 * sign-in provider flags, all held in plain getter and setter fields. String fields start as empty
 * strings, while id and the boxed numbers start as null. copyFromUserCosmo fills the inherited
 * fields from another user, and getLanguage normalises case when it is read.
 */
package com.lanravik.cosmo_bike_android.model;

/**
 *
 * UserConnected pojo
 *
 */
public class UserConnected extends UserCosmo {

	private String id;
	private String password = "";
	private String language = "";
	private Float weight;
	private Integer age;
	private Integer height;
	private String profileImgUri = "";
	private String weightUnit = "";
	private String heightUnit = "";
	private String distanceUnit = "";
	private boolean isFacebook = false;
	private boolean isGoogle = false;

	/**
	 * Copy user infos from UserCosmo
	 */
	public void copyFromUserCosmo(UserCosmo u) {
		// Copies the seven inherited fields through setters and leaves fields declared in this
		// class unchanged, so id, units and the rest must be set separately.
		setCountry(u.getCountry());
		setEmail(u.getEmail());
		setFirstName(u.getFirstName());
		setLastName(u.getLastName());
		setSenderPhone(u.getSenderPhone());
		setToken(u.getToken());
		setCivility(u.getCivility());
	}

	@Override
	public String toString() {
		// Lists this class's fields, then appends the inherited toString output.
		return "UserConnected{" + "id='" + id + '\'' + ", password='" + password + '\'' + ", language='" + language + '\'' + ", weight="
			+ weight + ", age=" + age + ", height=" + height + ", profileImgUri='" + profileImgUri + '\'' + ", weightUnit='" + weightUnit + '\''
			+ ", heightUnit='" + heightUnit + '\'' + ", distanceUnit='" + distanceUnit + '\'' + ", isFacebook=" + isFacebook + ", isGoogle="
			+ isGoogle + "} " + super.toString();
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLanguage() {
		// Upper-cases only on read, so "fr" stored through setLanguage comes back as "FR"; a null
		// language stays null.
		return language != null ? language.toUpperCase() : null;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Float getWeight() {
		return weight;
	}

	public void setWeight(Float weight) {
		this.weight = weight;
	}

	public Integer getAge() {
		return age;
	}

	public void setAge(Integer age) {
		this.age = age;
	}

	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public String getProfileImgUri() {
		return profileImgUri;
	}

	public void setProfileImgUri(String profileImgUri) {
		this.profileImgUri = profileImgUri;
	}

	public String getWeightUnit() {
		return weightUnit;
	}

	public void setWeightUnit(String weightUnit) {
		this.weightUnit = weightUnit;
	}

	public String getHeightUnit() {
		return heightUnit;
	}

	public void setHeightUnit(String heightUnit) {
		this.heightUnit = heightUnit;
	}

	public String getDistanceUnit() {
		return distanceUnit;
	}

	public void setDistanceUnit(String distanceUnit) {
		this.distanceUnit = distanceUnit;
	}

	public boolean isFacebook() {
		return isFacebook;
	}

	/**
	 * The setter is named without "is" to pair with the isFacebook getter; setGoogle follows the
	 * same pattern.
	 */
	public void setFacebook(boolean facebook) {
		isFacebook = facebook;
	}

	public boolean isGoogle() {
		return isGoogle;
	}

	public void setGoogle(boolean google) {
		isGoogle = google;
	}
}
