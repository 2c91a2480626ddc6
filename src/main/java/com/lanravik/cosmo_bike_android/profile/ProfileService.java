/*
 * Keeps the signed-in user's credentials, profile parameters, paired bikes and remote, light and
 * tracking settings, contacts and destination history on the device, and exposes them to bound
 * clients through a local binder. A global preferences file holds only the current user id; every
 * other value lives in a second file whose name is a resource string followed by that id. Each
 * binder method first looks up the id and, when none is stored, saves nothing or returns a
 * default. login writes the id and credentials, logout removes them again, and every other read or
 * write only has an effect between the two. The service also holds one in-memory user object that
 * the load and refresh methods fill or replace and logout clears, while from API 23 passwords are
 * stored encrypted under an Android Keystore AES key and in plain text below that.
 */
package com.lanravik.cosmo_bike_android.profile;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.util.Constants;
import com.lanravik.cosmo_bike_android.util.LocaleHelper;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Service that manage user profile (connection/disconnection, params, cosmo bike ...)
 */
public class ProfileService extends Service {

    // Application shared preference file
    private final static String GLOBAL_ID = "global.id";

    private static final String TAG = "ProfileService";

    // User connected information
    // A password stored in plain text, as before API 23 (and by earlier versions, until the next login)
    private static final String USER_PASSWORD = "user.password";
    // The password encrypted with the key USER_PASSWORD_KEY_ALIAS of the Android Keystore
    private static final String USER_PASSWORD_ENCRYPTED = "user.password.encrypted";
    /**
     * Alias of the AES key inside the Android Keystore, not a preferences key; passwordKey looks
     * the key up under this name and makes it on first use, so changing the alias makes any stored
     * encrypted password unreadable and readPassword then yields null.
     */
    private static final String USER_PASSWORD_KEY_ALIAS = "user.password.key";
    /**
     * The token, like the password, is only written by login and removed by logout;
     * refreshUserConnected never touches it.
     */
    private static final String USER_TOKEN = "user.token";
    /**
     * Holds the type string passed to login; when the key is absent, readers treat the user as
     * USER_TYPE_EMAIL.
     */
    private static final String USER_TYPE = "user.type";
    private static final String USER_EMAIL = "user.email";
    /**
     * Readers set the Facebook and Google flags by exact match against these values, so any other
     * string, including one in different case, leaves both flags false.
     */
    public final static String USER_TYPE_EMAIL = "EMAIL";
    public final static String USER_TYPE_GOOGLE = "GOOGLE";
    public final static String USER_TYPE_FACEBOOK = "FACEBOOK";
    
    // User connected param
    private static final String USER_PARAM_LANGUAGE = "user.param.language";
    /**
     * Age, height and weight are removed from the file when the in-memory value is null and read
     * back with -1 as the default, so -1 stands for not set.
     */
    private static final String USER_PARAM_AGE = "user.param.age";
    private static final String USER_PARAM_HEIGHT = "user.param.height";
    private static final String USER_PARAM_WEIGHT = "user.param.weight";
    /**
     * The picture URI and the three unit strings are written with putString, where null removes
     * the key; readers then fall back to null for the picture and to the kilogram, centimetre and
     * kilometre constants for the units.
     */
    private static final String USER_PARAM_PICTURE_URI = "user.param.picture.uri";
    private static final String USER_PARAM_WEIGHT_UNIT = "user.param.weight.unit";
    private static final String USER_PARAM_HEIGHT_UNIT = "user.param.height.unit";
    private static final String USER_PARAM_DISTANCE_UNIT = "user.param.distance.unit";


    // User connected Cosmo Bike information
    private static final String USER_COSMO1_ADDRESS = "user.cosmo1.address";
    private static final String USER_COSMO2_ADDRESS = "user.cosmo2.address";
    private static final String USER_COSMO1_NAME = "user.cosmo1.name";
    private static final String USER_COSMO2_NAME = "user.cosmo2.name";

    /**
     * Registered flags are set by registerCosmoBike1/2 and cleared both by unregister and by
     * disconnect, so disconnecting a slot also unregisters it.
     */
    private static final String USER_COSMO1_REGISTERED = "user.cosmo1.registered";
    private static final String USER_COSMO2_REGISTERED = "user.cosmo2.registered";

    /**
     * Helmet flags are not removed by disconnect or logout, so they outlive the bike address
     * stored in the same slot.
     */
    private static final String USER_COSMO1_HELMET = "user.cosmo1.helmet";
    private static final String USER_COSMO2_HELMET = "user.cosmo2.helmet";



    // Cosmo Bike remote information
    private static final String USER_COSMOREMOTE_ADDRESS = "user.cosmoremote.address";
    private static final String USER_COSMOREMOTE_NAME = "user.cosmoremote.name";

    // Cosmo Bike for visibility
    private static final String USER_COSMO_POSITION_LIGHT = "user.cosmo.position.light";
    private static final String USER_COSMO_SIGNAL_LIGHT_AUTO = "user.cosmo.signal.light.auto";

    // Cosmo Bike for GPS tracking
    private static final String USER_SHARE_TRACKING = "user.share.tracking";
    /**
     * Stored as a string set, so it keeps no order and no duplicates; manageSet shows how the cap
     * of 10 is kept.
     */
    private static final String USER_DESTINATION_SEARCH_HISTORY = "user.destination.search.history";

    // User contacts
    private static final String USER_CONTACTS = "user.contacts";

    /**
     * In-memory user: getUserConnectedFromSharedPref replaces it, getUserConnected fills it in
     * place, refreshUserConnected sets it to the caller's object and logout sets it to null; none
     * of the other binder methods read or change it.
     */
    private UserConnected userConnected;
    /**
     * One binder for the life of the service, so every client that binds gets the same instance.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Clients get this object from onBind and call its methods directly; each method opens the
     * global file, reads the stored id and works on the per-user file named from it.
     */
    public class LocalBinder extends Binder {

        // Store the connected user id and credentials in shared preferences
        public final void login(UserConnected userConnected, String password, String type) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            // The id is written only when none is stored; an id already present is kept and the
            // credentials below go into that id's file, so logout has to run before a different
            // user logs in.
            if (!mainPref.contains(GLOBAL_ID)) {
                SharedPreferences.Editor globalEdit = mainPref.edit();
                globalEdit.putString(GLOBAL_ID, userConnected.getId());
                // commit writes synchronously, so the id is in place before the per-user file name
                // is built from it just below.
                globalEdit.commit();
            }
            // The per-user file name is the user-key string followed by the id: if that string
            // were user_ and the id 42, the file would be user_42.
            SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preference.edit();
            editor.putString(USER_EMAIL, userConnected.getEmail());
            // From API 23 the password is stored encrypted and any plain-text copy is removed in
            // the same commit; a null result from encryptPassword makes putString remove the
            // encrypted key as well, so no password is kept. Below API 23 the plain value is
            // written and no Keystore key is made.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                editor.putString(USER_PASSWORD_ENCRYPTED, encryptPassword(password));
                editor.remove(USER_PASSWORD);
            } else {
                editor.putString(USER_PASSWORD, password);
            }
            editor.putString(USER_TOKEN, userConnected.getToken());
            editor.putString(USER_TYPE, type);
            // Email, password, token and type are the only user fields login stores; the profile
            // parameters are written by refreshUserConnected.
            editor.commit();
        }

        //Get User Connected infos
        public final UserConnected getUserConnectedFromSharedPref() {
            // Always starts from a new object and stores it in the service field, so values set on
            // the previous in-memory user are dropped; with no stored id the caller gets this
            // empty object.
            userConnected = new UserConnected();
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // The id comes from the global file, every other field from the per-user file.
                userConnected.setId(mainPref.getString(GLOBAL_ID, null));
                userConnected.setEmail(preference.getString(USER_EMAIL, null));
                userConnected.setToken(preference.getString(USER_TOKEN, null));
                // readPassword prefers the encrypted entry and returns null when it can't be
                // decrypted, rather than falling back to a plain-text entry.
                userConnected.setPassword(readPassword(preference));

                // A missing language falls back to the device language from LocaleHelper at read
                // time, so it follows the device until refreshUserConnected writes one.
                userConnected.setLanguage(preference.getString(USER_PARAM_LANGUAGE, LocaleHelper.getLanguage(ProfileService.this)));
                // -1 marks an absent age, height or weight; for example, a user saved with age 30
                // and later saved with a null age is read back with age -1.
                userConnected.setAge(preference.getInt(USER_PARAM_AGE, -1));
                userConnected.setHeight(preference.getInt(USER_PARAM_HEIGHT, -1));
                userConnected.setWeight(preference.getFloat(USER_PARAM_WEIGHT, -1));
                userConnected.setProfileImgUri(preference.getString(USER_PARAM_PICTURE_URI, null));
                userConnected.setWeightUnit(preference.getString(USER_PARAM_WEIGHT_UNIT, Constants.WEIGHT_UNIT_KG));
                userConnected.setHeightUnit(preference.getString(USER_PARAM_HEIGHT_UNIT, Constants.HEIGHT_UNIT_CM));
                userConnected.setDistanceUnit(preference.getString(USER_PARAM_DISTANCE_UNIT, Constants.DISTANCE_UNIT_KM));
                // A user with no stored type, or type EMAIL, ends with both social flags false.
                String type = preference.getString(USER_TYPE, USER_TYPE_EMAIL);
                userConnected.setFacebook(USER_TYPE_FACEBOOK.equals(type));
                userConnected.setGoogle(USER_TYPE_GOOGLE.equals(type));

            }
            return userConnected;
        }

        //Get User Connected infos
        public final UserConnected getUserConnected() {

            // Unlike getUserConnectedFromSharedPref, an existing object is kept and its fields
            // overwritten, so every holder of that reference, including the object passed to
            // refreshUserConnected, sees the stored values; with no stored id it is returned
            // unchanged.
            if (userConnected == null) {
                userConnected = new UserConnected();
            }

            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                userConnected.setId(mainPref.getString(GLOBAL_ID, null));
                userConnected.setEmail(preference.getString(USER_EMAIL, null));
                userConnected.setToken(preference.getString(USER_TOKEN, null));
                // Same field mapping and defaults as getUserConnectedFromSharedPref; a change to
                // one mapping has to be made in both to keep the two loaders consistent.
                userConnected.setPassword(readPassword(preference));

                userConnected.setLanguage(preference.getString(USER_PARAM_LANGUAGE, LocaleHelper.getLanguage(ProfileService.this)));
                userConnected.setAge(preference.getInt(USER_PARAM_AGE, -1));
                userConnected.setHeight(preference.getInt(USER_PARAM_HEIGHT, -1));
                userConnected.setWeight(preference.getFloat(USER_PARAM_WEIGHT, -1));
                userConnected.setProfileImgUri(preference.getString(USER_PARAM_PICTURE_URI, null));
                userConnected.setWeightUnit(preference.getString(USER_PARAM_WEIGHT_UNIT, Constants.WEIGHT_UNIT_KG));
                userConnected.setHeightUnit(preference.getString(USER_PARAM_HEIGHT_UNIT, Constants.HEIGHT_UNIT_CM));
                userConnected.setDistanceUnit(preference.getString(USER_PARAM_DISTANCE_UNIT, Constants.DISTANCE_UNIT_KM));
                String type = preference.getString(USER_TYPE, USER_TYPE_EMAIL);
                userConnected.setFacebook(USER_TYPE_FACEBOOK.equals(type));
                userConnected.setGoogle(USER_TYPE_GOOGLE.equals(type));

            }
            return userConnected;
        }

        //Get the list of contacts of current user
        public final List<Contact> getUserContacts() {
            //reads the contacts from shared preferences.
            Gson gson = new Gson();
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // An absent key yields the empty string, for which Gson returns null instead of
                // throwing; text that is not valid JSON makes Gson throw, and nothing here catches
                // it.
                String contactListRead = preference.getString(USER_CONTACTS, "");
                // The anonymous TypeToken subclass keeps the generic element type at runtime, so
                // Gson builds Contact objects rather than generic maps.
                List<Contact> contacts = gson.fromJson(contactListRead, (new TypeToken<ArrayList<Contact>>() {
                }.getType()));
                // Covers both the absent key and a stored JSON null, which reloadContacts writes
                // when given a null list; the caller gets an ArrayList in either case.
                if (contacts == null) {
                    contacts = new ArrayList<>();
                }
                return contacts;
            }
            // With no stored id a new empty list is returned, the same result as a logged-in user
            // with no contacts.
            return new ArrayList<>();
        }

        //Save the list of contacts of current user
        public final void reloadContacts(List<Contact> contactList) {
            Gson gson = new Gson();
            // The whole list is serialized and replaces the stored one; a null list becomes the
            // text null, which getUserContacts reads back as an empty list. Serialization runs
            // even when no id is stored, in which case nothing is saved.
            String contactListWrite = gson.toJson(contactList);
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(USER_CONTACTS, contactListWrite);
                editor.commit();
            }
        }


        // Force to reload the user connected on memory and on shared preference
                public final void refreshUserConnected(UserConnected userConnected, boolean updateSharePref) {
            // The parameter shadows the service field, hence the qualified name; the caller's
            // object itself becomes the in-memory user, not a copy.
            ProfileService.this.userConnected = userConnected;
            // The same reference is handed to RestObjects, before any preferences work.
            RestObjects.getInstance().setUserConnected(userConnected);

            // With updateSharePref only the profile parameters are written: language, age, height,
            // weight, picture and units; email, token, password and type stay as login stored
            // them.
            if (updateSharePref) {
                SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
                if (mainPref.contains(GLOBAL_ID)) {
                    SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    // An empty or null language is replaced by the current device language, so the
                    // stored language is never empty and later reads stop following the device.
                    if (!TextUtils.isEmpty(ProfileService.this.userConnected.getLanguage())) {
                        editor.putString(USER_PARAM_LANGUAGE, ProfileService.this.userConnected.getLanguage());
                    }
                    else {
                        editor.putString(USER_PARAM_LANGUAGE, LocaleHelper.getLanguage(ProfileService.this));
                    }
                    // A null weight, age or height removes the key instead of storing a number, so
                    // readers report -1 for it.
                    if (ProfileService.this.userConnected.getWeight() != null) {
                        editor.putFloat(USER_PARAM_WEIGHT, ProfileService.this.userConnected.getWeight());
                    }
                    else {
                        editor.remove(USER_PARAM_WEIGHT);
                    }

                    if (ProfileService.this.userConnected.getAge() != null) {
                        editor.putInt(USER_PARAM_AGE, ProfileService.this.userConnected.getAge());
                    }
                    else {
                        editor.remove(USER_PARAM_AGE);
                    }

                    if (ProfileService.this.userConnected.getHeight() != null) {
                        editor.putInt(USER_PARAM_HEIGHT, ProfileService.this.userConnected.getHeight());
                    }
                    else {
                        editor.remove(USER_PARAM_HEIGHT);
                    }

                    // These four are written even when null, which removes the key and brings back
                    // the defaults on the next read.
                    editor.putString(USER_PARAM_PICTURE_URI, ProfileService.this.userConnected.getProfileImgUri());
                    editor.putString(USER_PARAM_WEIGHT_UNIT, ProfileService.this.userConnected.getWeightUnit());
                    editor.putString(USER_PARAM_HEIGHT_UNIT, ProfileService.this.userConnected.getHeightUnit());
                    editor.putString(USER_PARAM_DISTANCE_UNIT, ProfileService.this.userConnected.getDistanceUnit());
                    editor.commit();
                }
            }
            else {
                // Without a write, the stored values are read back into the object just installed,
                // overwriting whatever the caller set on it; with no stored id the object stays as
                // passed.
                getUserConnected();
            }
        }

        // Return true if a user is connected
        public final boolean isUserConnected() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            // Checks for a non-empty id rather than only its presence, so an id stored as the
            // empty string counts as not connected here.
            return mainPref.getString(GLOBAL_ID, "").length() > 0;
        }

        // Disconnection of the user by remove the prefs, the user's password and token with them
        public final void logout() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            SharedPreferences.Editor globalEdit = mainPref.edit();
            // The field is cleared before the id check, so even with no stored id the next
            // getUserConnected starts from a new object.
            userConnected = null;
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // Only the password in both forms and the token are removed; email, type, profile
                // parameters, devices, contacts and history stay in the per-user file, so the same
                // id logging in again finds them. The Keystore key is kept too.
                preference.edit().remove(USER_PASSWORD).remove(USER_PASSWORD_ENCRYPTED).remove(USER_TOKEN).commit();
                // Once the id is gone every other binder method saves nothing or returns its
                // default until the next login.
                globalEdit.remove(GLOBAL_ID);
                globalEdit.commit();
            }
        }

        // Register a Cosmo Bike which is now connected
        public final void connectCosmoBike1(String macAddress, String name) {
            // Stores address and name for slot 1 without touching its registered flag, so
            // reconnecting the slot keeps an earlier registration; with no stored id nothing is
            // saved.
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(USER_COSMO1_ADDRESS, macAddress);
                editor.putString(USER_COSMO1_NAME, name);
                editor.commit();
            }

        }

        // unregister a Cosmo Bike
        public final void disconnectCosmoBike1() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // The registered flag is cleared together with address and name, but the helmet
                // flag is left as it was.
                editor.remove(USER_COSMO1_ADDRESS);
                editor.remove(USER_COSMO1_NAME);
                editor.remove(USER_COSMO1_REGISTERED);
                editor.commit();
            }
        }

        // Return MAC address of cosmo bike
        public final String getCosmoBike1MacAddress() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // Null when the slot has no address or no user id is stored.
                return preference.getString(USER_COSMO1_ADDRESS, null);
            }
            return null;
        }

        public final String getCosmoBike1Name() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // Null when no name was stored for slot 1, including after disconnectCosmoBike1.
                return preference.getString(USER_COSMO1_NAME, null);
            }
            return null;
        }


        // Register a Cosmo Bike which is now connected
        public final void connectCosmoBike2(String macAddress, String name) {
            // Same as connectCosmoBike1, on the second slot's keys only.
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(USER_COSMO2_ADDRESS, macAddress);
                editor.putString(USER_COSMO2_NAME, name);
                editor.commit();
            }

        }

        // unregister a Cosmo Bike
        public final void disconnectCosmoBike2() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.remove(USER_COSMO2_ADDRESS);
                editor.remove(USER_COSMO2_NAME);
                // As for slot 1, disconnect also unregisters the slot but keeps its helmet flag.
                editor.remove(USER_COSMO2_REGISTERED);
                editor.commit();
            }
        }

        // Return MAC address of cosmo bike
        public final String getCosmoBike2MacAddress() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // Null when slot 2 is empty or no user id is stored.
                return preference.getString(USER_COSMO2_ADDRESS, null);
            }
            return null;
        }

        public final String getCosmoBike2Name() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                return preference.getString(USER_COSMO2_NAME, null);
            }
            return null;
        }

        // Register a Cosmo remote which is now connected
        public final void connectCosmoRemote(String macAddress, String name) {
            // There is a single remote slot, so this overwrites any remote stored before.
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putString(USER_COSMOREMOTE_ADDRESS, macAddress);
                editor.putString(USER_COSMOREMOTE_NAME, name);
                editor.commit();
            }

        }

        // unregister a Cosmo remote
        public final void disconnectCosmoRemote() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // The remote has no registered flag, so only address and name are removed.
                editor.remove(USER_COSMOREMOTE_ADDRESS);
                editor.remove(USER_COSMOREMOTE_NAME);
                editor.commit();
            }
        }

        // Return MAC address of Cosmo Remote
        public final String getCosmoRemoteMacAddress() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                return preference.getString(USER_COSMOREMOTE_ADDRESS, null);
            }
            return null;
        }

        public final String getCosmoRemoteName() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                return preference.getString(USER_COSMOREMOTE_NAME, null);
            }
            return null;
        }

        // Return true if position light on cosmo bike is enabled
        public final boolean isCosmoPositionLight() {
            // False both when the flag was never set and when no user is stored, so callers can't
            // tell these two cases apart.
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                return preference.getBoolean(USER_COSMO_POSITION_LIGHT, false);
            }
            return false;
        }

        // Set the position light on the cosmo bike
        public final void setCosmoPositionLight(boolean enabled) {
            // Written only while a user id is stored; otherwise the call has no effect and the
            // getter keeps returning false.
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean(USER_COSMO_POSITION_LIGHT, enabled);
                editor.commit();
            }
        }

        // Return true if signal light on cosmo bike is automatic mode
        public final boolean isCosmoSignalLightAuto() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // Defaults to false, the same as the position light.
                return preference.getBoolean(USER_COSMO_SIGNAL_LIGHT_AUTO, false);
            }
            return false;
        }

        // Set signal light mode
        public final void setCosmoSignalLightAuto(boolean enabled) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Like the other setters, the value stays in the per-user file across logout and
                // login of the same id.
                editor.putBoolean(USER_COSMO_SIGNAL_LIGHT_AUTO, enabled);
                editor.commit();
            }
        }

        // Return true if the user is tracking sharing enabled for a cosmo Bike
        public final boolean isUserSharingTracking() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // False when never set or when no user id is stored.
                return preference.getBoolean(USER_SHARE_TRACKING, false);
            }
            return false;
        }

        // Set sharing tracking for a cosmo Bike
        public final void setUserSharingTracking(boolean enabled) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Kept per user id, so switching users switches this flag with them.
                editor.putBoolean(USER_SHARE_TRACKING, enabled);
                editor.commit();
            }
        }

        // Return the destinations input by user in recent searches (max 10)
        public final Set<String> getUserDestinationSearchHistory() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            Set<String> addresses = new HashSet<>();
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // The returned set may be the instance SharedPreferences holds, so callers should
                // not modify it; with no stored history the new empty set is returned. Being a
                // set, it carries no order and cannot tell which search was most recent.
                return preference.getStringSet(USER_DESTINATION_SEARCH_HISTORY, addresses);
            }
            return addresses;
        }

        // Add a destination input by user to the recent searches (max 10)
        public final void addToUserDestinationSearchHistory(String address) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            // A new set is stored instead of the one read back, because SharedPreferences may skip
            // writing a set instance it already holds; the HashSet also drops the duplicate when
            // the address was already in the history.
            Set<String> addresses = new HashSet<>();
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // The new set is both the default and the target: when the key is absent,
                // getStringSet returns it, manageSet copies it into a list first, and addAll then
                // fills the same empty set.
                addresses.addAll(manageSet(preference.getStringSet(USER_DESTINATION_SEARCH_HISTORY, addresses), address));
                SharedPreferences.Editor edit = preference.edit();
                edit.putStringSet(USER_DESTINATION_SEARCH_HISTORY, addresses);
                edit.commit();
            }
        }

        /**
         * Sets the slot 1 flag independently of the stored address, so the flag and the address
         * are kept apart and each has its own clearing method.
         */
        public final void registerCosmoBike1() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.putBoolean(USER_COSMO1_REGISTERED, true);
                editor.commit();
            }
        }

        /**
         * False when never set, after unregisterCosmoBike1 or disconnectCosmoBike1, or with no
         * stored id.
         */
        public final boolean isCosmoBike1Registered() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                return preference.getBoolean(USER_COSMO1_REGISTERED, false);
            }
            return false;
        }

        /**
         * Clears only the flag; address and name stay, unlike disconnectCosmoBike1.
         */
        public final void unregisterCosmoBike1() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                editor.remove(USER_COSMO1_REGISTERED);
                editor.commit();
            }
        }

        public final void registerCosmoBike2() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Same as registerCosmoBike1, on slot 2.
                editor.putBoolean(USER_COSMO2_REGISTERED, true);
                editor.commit();
            }
        }

        public final boolean isCosmoBike2Registered() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // False when never set, after unregister or disconnect of slot 2, or with no
                // stored id.
                return preference.getBoolean(USER_COSMO2_REGISTERED, false);
            }
            return false;
        }

        public final void unregisterCosmoBike2() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Address and name of slot 2 stay; only disconnectCosmoBike2 removes them.
                editor.remove(USER_COSMO2_REGISTERED);
                editor.commit();
            }
        }

        public final void setCosmo1Helmet(boolean helmet) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Slot 1's helmet flag only changes through this setter; disconnect and logout
                // leave it in place.
                editor.putBoolean(USER_COSMO1_HELMET, helmet);
                editor.commit();
            }
        }

        public final boolean isCosmo1Helmet() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // False when never set or when no user id is stored.
                return preference.getBoolean(USER_COSMO1_HELMET, false);
            }
            return false;
        }

        public final void setCosmo2Helmet(boolean helmet) {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preference.edit();
                // Same as setCosmo1Helmet, on slot 2.
                editor.putBoolean(USER_COSMO2_HELMET, helmet);
                editor.commit();
            }
        }

        public final boolean isCosmo2Helmet() {
            SharedPreferences mainPref = getApplicationContext().getSharedPreferences(getString(R.string.preference_global_key), Context.MODE_PRIVATE);
            if (mainPref.contains(GLOBAL_ID)) {
                SharedPreferences preference = getApplicationContext().getSharedPreferences(getString(R.string.preference_user_key) + mainPref.getString(GLOBAL_ID, ""), Context.MODE_PRIVATE);
                // False when never set or when no user id is stored.
                return preference.getBoolean(USER_COSMO2_HELMET, false);
            }
            return false;
        }
    }


    /**
     * No setup is done; each binder call opens the preferences files afresh.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * No cleanup is done; the in-memory user goes with the service and the load methods rebuild it
     * from preferences.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Binder for activity to manage those services
     *
     * @param intent Intent to create
     * @return IBinder
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder, through which clients call the methods above
        // directly.
        return binder;
    }

    /**
     * Task remove: stops the service
     *
     * @param rootIntent Intent of the removed task
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Asks the service to stop once the app's task is removed; the in-memory user is dropped
        // with it while the preferences remain.
        stopSelf();
    }

    /**
     * Manage the recent search history (Max 10)
     *
     * @param address       address to add
     * @param earlierValues load the actual store histories
     * @return the list of histories
     */
    private List<String> manageSet(Set<String> earlierValues, String address) {
        // First add the new one into the List object
        List<String> values = new ArrayList<>();
        // The earlier values come from a set, so their order in the list is whatever the set
        // iterates; the new address is placed at index 0 ahead of them.
        values.addAll(earlierValues);
        values.add(0, address);
        // Manage the nb of recent search
        int maxSize = 10;
        // At most one entry is removed, the one at index 10: with 10 stored and one new, the list
        // has 11 and the eleventh goes, leaving 10; which earlier address that is follows the
        // set's iteration order. A repeated address appears twice in the list and the caller's
        // HashSet keeps one copy.
        if (values.size() > maxSize) {
            values.remove(maxSize);
        }
        return values;
    }

    // The stored password: decrypted, or as an earlier version stored it in plain text
    private static String readPassword(SharedPreferences preference) {
        // The encrypted entry wins whenever present; if it can't be decrypted the result is null,
        // not any plain-text value that might also be stored.
        if (preference.contains(USER_PASSWORD_ENCRYPTED)) {
            return decryptPassword(preference.getString(USER_PASSWORD_ENCRYPTED, null));
        }
        return preference.getString(USER_PASSWORD, null);
    }

    /**
     * Encrypts the password with AES/GCM under a key that the Android Keystore makes once and
     * never lets out: the IV and the ciphertext in Base64, joined by ':'. Null when it can't.
     */
    private static String encryptPassword(String password) {
        // A null password gives null, which login's putString turns into removing the encrypted
        // entry.
        if (password == null) {
            return null;
        }
        try {
            // No padding is used, matching the GCM block mode and no-padding setting the key is
            // made with in passwordKey; a different transformation would be refused for that key.
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed: the Keystore picks a new random one for each encryption, which is
            // why the IV is read back from the cipher and stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, passwordKey());
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The IV is 12 bytes, 16 Base64 characters, and the ciphertext is the UTF-8 text plus
            // a 16-byte tag; a 3-byte password gives 19 bytes, 28 Base64 characters. Base64 never
            // produces ':', so the separator splits cleanly.
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            // Any Keystore or cipher failure yields null, so login then keeps no password at all.
            return null;
        }
    }

    // The password that encryptPassword encrypted, or null when it can't be read back
    private static String decryptPassword(String stored) {
        // A value without a separator gives null before the Keystore is opened.
        if (stored == null || !stored.contains(":")) {
            return null;
        }
        try {
            String[] parts = stored.split(":");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The 128-bit tag length matches the cipher default used when encrypting, and decoding
            // the first part restores the IV that encryption chose.
            cipher.init(Cipher.DECRYPT_MODE, passwordKey(), new GCMParameterSpec(128, Base64.decode(parts[0], Base64.NO_WRAP)));
            // doFinal checks the GCM tag, so a changed ciphertext, a wrong IV or a different key
            // throws instead of returning wrong text.
            return new String(cipher.doFinal(Base64.decode(parts[1], Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException | IllegalArgumentException e) {
            // IllegalArgumentException comes from Base64.decode on bad input; every failure,
            // including a Keystore key that has been deleted, becomes a null password.
            return null;
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static SecretKey passwordKey() throws GeneralSecurityException, IOException {
        // The Android Keystore has no file or password, but load(null) still has to run before any
        // lookup.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key is made once and reused by alias, so stored values stay readable as long as the
        // alias exists; Keystore entries need no password, hence the null.
        if (keyStore.containsAlias(USER_PASSWORD_KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(USER_PASSWORD_KEY_ALIAS, null);
        }
        // The key is generated inside the Keystore, limited to encrypt and decrypt with GCM and no
        // padding to match the cipher above; no key size is set, so the default applies.
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(USER_PASSWORD_KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
