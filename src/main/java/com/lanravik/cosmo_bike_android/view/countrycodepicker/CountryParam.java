package com.lanravik.cosmo_bike_android.view.countrycodepicker;

/**
 * A country of the master list: its ISO name code, its phone code without "+" and its name.
 * Two countries with the same name code are equal.
 */
public class CountryParam {

    private String nameCode;
    private String phoneCode;
    private String name;

    public CountryParam(String nameCode) {
        this.nameCode = nameCode;
    }

    public CountryParam(String nameCode, String phoneCode, String name) {
        this.nameCode = nameCode;
        this.phoneCode = phoneCode;
        this.name = name;
    }

    public String getNameCode() {
        return nameCode;
    }

    public String getPhoneCode() {
        return phoneCode;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CountryParam)) {
            return false;
        }
        CountryParam that = (CountryParam) o;
        return nameCode != null ? nameCode.equalsIgnoreCase(that.nameCode) : that.nameCode == null;
    }

    @Override
    public int hashCode() {
        return nameCode != null ? nameCode.toUpperCase().hashCode() : 0;
    }

    @Override
    public String toString() {
        return name + " (+" + phoneCode + ")";
    }
}
