/*
 * Checks that the profile service keeps data separately per user id, and what it stores for a
 * signed-in user. Each test binds the service through TestServices and logs in with a
 * UserConnected made by user, whose token is token- followed by the id. The first test logs in,
 * changes data and logs out in turn for two ids; the second reads the SharedPreferences file named
 * from preference_user_key plus the id.
 */
package com.lanravik.cosmo_bike_android.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.UserConnected;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ProfileServiceTest {

    @Test
    public void keepsUserContactsAndBikesPerUser() {
        ProfileService.LocalBinder profile = TestServices.bind(ProfileService.class);
        Contact contact = new Contact();
        contact.setPhone("+33612345678");

        // The first user gets a contact and a first bike, then logs out.
        profile.login(user("1", "ann@example.com"), "secret12", ProfileService.USER_TYPE_EMAIL);
        profile.reloadContacts(Arrays.asList(contact));
        profile.connectCosmoBike1("AA:BB:CC:DD:EE:01", "Helmet");
        profile.logout();

        profile.login(user("2", "bob@example.com"), "secret34", ProfileService.USER_TYPE_GOOGLE);
        // A second id, logged in as a Google user, sees none of the first user's contacts or bike.
        assertTrue(profile.getUserContacts().isEmpty());
        assertNull(profile.getCosmoBike1MacAddress());
        assertTrue(profile.getUserConnected().isGoogle());
        profile.logout();

        // Logging in again with the first id brings back its email, password, contacts and bike.
        profile.login(user("1", "ann@example.com"), "secret12", ProfileService.USER_TYPE_EMAIL);
        assertEquals("ann@example.com", profile.getUserConnected().getEmail());
        assertEquals("secret12", profile.getUserConnected().getPassword());
        assertEquals(Arrays.asList(contact), profile.getUserContacts());
        assertEquals("AA:BB:CC:DD:EE:01", profile.getCosmoBike1MacAddress());
    }

    @Test
    public void keepsThePasswordEncryptedAndForgetsItAndTheTokenAtLogout() {
        ProfileService.LocalBinder profile = TestServices.bind(ProfileService.class);
        Context app = RuntimeEnvironment.getApplication();
        // The preferences file for id 1 is the resource string followed by the id.
        SharedPreferences stored = app.getSharedPreferences(app.getString(R.string.preference_user_key) + "1", Context.MODE_PRIVATE);
        profile.login(user("1", "ann@example.com"), "secret12", ProfileService.USER_TYPE_EMAIL);
        // The plain password never appears among the stored values, yet getUserConnected still
        // returns it.
        assertFalse(stored.getAll().toString().contains("secret12"));
        assertEquals("secret12", profile.getUserConnected().getPassword());

        profile.logout();
        // After logout the stored values no longer hold token-1, the token is null and the
        // password is an empty string.
        assertFalse(stored.getAll().toString().contains("token-1"));
        assertNull(profile.getUserConnected().getToken());
        assertEquals("", profile.getUserConnected().getPassword());
    }

    private static UserConnected user(String id, String email) {
        UserConnected user = new UserConnected();
        user.setId(id);
        user.setEmail(email);
        user.setToken("token-" + id);
        return user;
    }
}
