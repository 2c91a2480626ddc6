/*
 * Holds app-wide data in memory through one lazily created shared instance: a bike configuration
 * map, the country list, the connected user and a JSON object for the logged-in user. Callers
 * reach it only through getInstance, because the constructor is private. They read or replace each
 * value with plain getters and setters that hand out the stored reference itself, so changes made
 * to a returned map or list are seen by every later caller.
 */
package com.lanravik.cosmo_bike_android.rest;

import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Singleton Class which is used to store data in memory in a particular instance
 */
public class RestObjects {

    private static RestObjects mRestObjectsInstance = null;
    /**
     * Starts empty rather than null, but a setter given null makes the getter return null.
     */
    private Map<String, Object> appBikeConfig = new HashMap<>();
    private List<CountryParam> countries = new ArrayList<>();
    private UserConnected userConnected;
    private JSONObject userLoggued;

    private RestObjects() {}

    public static RestObjects getInstance() {
        if (mRestObjectsInstance == null) {
            mRestObjectsInstance = new RestObjects();
        }
        return mRestObjectsInstance;
    }

    public Map<String, Object> getAppBikeConfig() {
        return appBikeConfig;
    }

    public void setAppBikeConfig(Map<String, Object> appBikeConfig) {
        this.appBikeConfig = appBikeConfig;
    }

    public List<CountryParam> getCountries() {
        return countries;
    }

    public void setCountries(List<CountryParam> countries) {
        this.countries = countries;
    }

    /**
     * @return the Connected User
     */
    public UserConnected getUserConnected() {
        return userConnected;
    }

    public void setUserConnected(UserConnected userConnected) {
        this.userConnected = userConnected;
    }

    public JSONObject getUserLoggued() {
        return userLoggued;
    }

    public void setUserLoggued(JSONObject userLoggued) {
        this.userLoggued = userLoggued;
    }
}
