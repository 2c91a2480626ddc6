/*
 * Tests the contact screens for a user who is already signed in against a fresh local ride API
 * server. Setup stores a login in the profile, then waits until the REST service has loaded the
 * server's country list into the RestObjects singleton. One test adds a contact by hand through
 * the dialogs, flags it for crash alerts, and checks the profile's copy. It then restarts the app
 * from the splash and waits until the contact reaches the server. The other test answers the phone
 * contact picker from a registered content provider and checks how the list and the remove and add
 * dialogs behave.
 */
package com.lanravik.cosmo_bike_android.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.SplashScreen;
import com.lanravik.cosmo_bike_android.TestServices;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.CosmoBikeRestService;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.server.LocalServer;
import com.lanravik.cosmo_bike_android.server.RideApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    private RideApiServer server;
    private ProfileService.LocalBinder profile;

    /** A signed-in user with the server's config loaded, as the app's start leaves them. */
    @Before
    public void start() throws Exception {
        server = LocalServer.start(RuntimeEnvironment.getApplication());
        profile = TestServices.signIn(server, "ann@example.com", "secret12");
        // RestObjects outlives each test, so the list is emptied first. The wait below then only
        // ends once this test's load has refilled it.
        RestObjects.getInstance().setCountries(new ArrayList<>());
        CosmoBikeRestService.LocalBinder bikeRest = TestServices.bind(CosmoBikeRestService.class);
        // The token comes from the server's record of the user, the same one signIn stored in the
        // profile.
        bikeRest.initConfig(server.user("ann@example.com").token);
        LocalServer.idleUntil(() -> !RestObjects.getInstance().getCountries().isEmpty());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void contactAddedByHandIsKeptAndPushedAtTheNextStart() {
        ContactHomeActivity home = Robolectric.buildActivity(ContactHomeActivity.class).setup().get();
        home.findViewById(R.id.alert_home_add_contact).performClick();
        // In the first dialog, button 1 opens the form for entering a contact by hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.cosmo_dialog_btn1).performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        EditText name = create.findViewById(R.id.cosmo_edit_dialog_text1);
        ((EditText) create.findViewById(R.id.cosmo_edit_dialog_text2)).setText("6 12 34 56 78");
        // Saving with a phone number but no name sets an error on the name field and keeps the
        // dialog open.
        create.findViewById(R.id.cosmo_edit_dialog_btn2).performClick();
        assertNotNull(name.getError());
        assertTrue(create.isShowing());

        name.setText("Bob");
        create.findViewById(R.id.cosmo_edit_dialog_btn2).performClick();
        // A valid save starts the manage screen. Its intent is replayed into a real controller so
        // the list can be inspected.
        Intent manage = shadowOf(home).getNextStartedActivity();
        ActivityController<ContactManageContactActivity> controller =
                Robolectric.buildActivity(ContactManageContactActivity.class, manage).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = controller.get().findViewById(R.id.alert_contact_manage_contacts_bloc);
        assertEquals("Bob", ((TextView) list.getChildAt(0).findViewById(R.id.contact_name)).getText().toString().trim());
        // The alert flag is set before the screen is destroyed. The profile is read only after
        // that, so the check sees what the screen left behind.
        list.getChildAt(0).findViewById(R.id.contact_flag_alert).performClick();
        controller.pause().stop().destroy();

        List<Contact> kept = profile.getUserContacts();
        assertEquals(1, kept.size());
        // The typed "6 12 34 56 78" is kept as "+33612345678": spaces removed, the leading 6 kept,
        // and +33 added in front.
        assertEquals("+33612345678", kept.get(0).getPhone());
        assertTrue(kept.get(0).isCrashNotificationEnabled());

        // Starting from the splash again is what pushes the stored contacts. Four seconds of
        // looper time let the splash run, then the test waits until the server holds exactly one
        // contact.
        Robolectric.buildActivity(SplashScreen.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        LocalServer.idleUntil(() -> server.user("ann@example.com").contacts.size() == 1);
        JsonObject pushed = server.user("ann@example.com").contacts.get(0).getAsJsonObject();
        assertEquals("+33612345678", pushed.get("phone").getAsString());
    }

    @Test
    public void phoneContactWithoutAlternativeNameIsAddedThenKeptAndTheAddChoiceShowsNoRemoveText() {
        // The registered provider answers every contacts query with this one row, laid out in
        // whatever projection was asked for. The two null columns give a contact without the
        // optional fields.
        ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor row = new MatrixCursor(projection);
                row.addRow(new Object[] {"+33 6 12 34 56 78", "Bob", null, "+33 6 12 34 56 78", null});
                return row;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        ContactManageContactActivity manage = Robolectric.buildActivity(ContactManageContactActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        manage.findViewById(R.id.alert_contact_manage_contacts).performClick();
        // Answers the picker with RESULT_OK and a contacts data URI, as the system picker would,
        // so the screen queries the provider above.
        shadowOf(manage).receiveResult(shadowOf(manage).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        ListView list = manage.findViewById(R.id.alert_contact_manage_contacts_bloc);
        assertEquals("Bob", ((Contact) list.getAdapter().getItem(0)).getFirstName());

        list.getAdapter().getView(0, null, list).findViewById(R.id.contact_remove).performClick();
        // Button 3 of the remove dialog is pressed, and afterwards the list must still hold the
        // contact.
        ShadowDialog.getLatestDialog().findViewById(R.id.cosmo_dialog_btn3).performClick();
        manage.findViewById(R.id.alert_contact_manage_add_contact).performClick();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.cosmo_dialog_content);
        // The add dialog opened after that must show an empty content text, and the single contact
        // must still be listed.
        assertEquals("", content.getText().toString());
        assertEquals(1, list.getAdapter().getCount());
    }
}
