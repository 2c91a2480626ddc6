/*
 * Contact management screen listing up to three contacts, each with toggles for crash notification
 * and location sharing and a remove button. On resume it binds ProfileService, fills the list from
 * the service's stored contacts, and then appends any contact passed in the "CONTACT" extra.
 * Contacts can also be added from the phone picker or the typed form dialog. On pause the list is
 * pushed back through reloadContacts and the service is unbound, so edits are saved whenever the
 * screen leaves the foreground. One set of CosmoDialog callbacks serves two dialogs, the add
 * choice and the remove confirmation, told apart by which button labels are set.
 */
package com.lanravik.cosmo_bike_android.contact;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.CosmoActivityDialog;
import com.lanravik.cosmo_bike_android.CosmoActivityEditDialog;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.model.UserConnected;
import com.lanravik.cosmo_bike_android.profile.ProfileService;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.util.AndroidContactUtils;
import com.lanravik.cosmo_bike_android.util.FormatUtils;
import com.lanravik.cosmo_bike_android.view.CosmoCreateContactDialog;
import com.lanravik.cosmo_bike_android.view.CosmoDialog;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import java.util.ArrayList;
import java.util.List;

public class ContactManageContactActivity extends AbstractNavActivity implements CosmoActivityDialog, CosmoActivityEditDialog {

    private static final String TAG = ContactManageContactActivity.class.getSimpleName();

    /**
     * Request code that matches the picker's result in onActivityResult.
     */
    private static final int PICK_CONTACT_REQUEST = 100;

    private ListView contactListView;

    private UserConnected userConnected;

    private ContactListAdapter contactListAdapter;

    /**
     * Contact awaiting confirmation in the remove dialog. It is set by popupRemoveContact and
     * cleared by either of that dialog's buttons.
     */
    private Contact contactToRemove;

    private CosmoDialog cosmoDial;

    private CosmoCreateContactDialog cosmoEditDial;

    private CharSequence dialogTitle = "";
    private CharSequence dialogContent = "";
    private String dialogBtn1;
    private String dialogBtn2;
    private String dialogBtn3;
    private String dialogBtn4 = "";

    /**
     * Set on connection and nulled on disconnection; saveContacts skips saving while it is null.
     */
    private ProfileService.LocalBinder profileBinder;

    /**
     * Holds bindService's return value. It prevents binding twice in onResume and keeps onPause
     * from unbinding when no bind took place.
     */
    private boolean shouldUnbindProfileService = false;

    private List<CountryParam> countries = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_manage_contact);

        countries = RestObjects.getInstance().getCountries();
        Log.d(TAG, "COUNTRIES : " + countries.toString());

        contactListView = (ListView) findViewById(R.id.alert_contact_manage_contacts_bloc);

        ImageView contactsImg = (ImageView) findViewById(R.id.alert_contact_manage_contacts);
        contactsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndroidContacts();
            }
        });

        TextView addContact = (TextView) findViewById(R.id.alert_contact_manage_add_contact);
        addContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChoicePopup();
            }
        });

        // The adapter starts empty; contacts arrive once the profile service connects.
        contactListAdapter = new ContactListAdapter();
        contactListView.setAdapter(contactListAdapter);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Binding on every resume means onServiceConnected refills the list each time, and the
        // adapter's duplicate check keeps repeated contacts out.
        if (!shouldUnbindProfileService){
            shouldUnbindProfileService = bindService(new Intent(this, ProfileService.class), profileServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    protected void onPause() {
        // Saves before unbinding, while the service binder is still in use.
        saveContacts();

        if (shouldUnbindProfileService){
            unbindService(profileServiceConnection);
            shouldUnbindProfileService = false;
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        switch (reqCode) {
            case (PICK_CONTACT_REQUEST):
                if (resultCode == RESULT_OK) {
                    // A picked contact goes straight into the list, subject to the three-entry cap
                    // and the duplicate check, and is saved at the next pause.
                    final Contact contact = AndroidContactUtils.getContact(data.getData(), this);
                    if (contact != null) {
                        contactListAdapter.addContact(contact);
                        contactListAdapter.notifyDataSetChanged();
                    } else {
                        showMessage(null, getString(R.string.error_invalid_phone), true);
                    }
                }
                break;
        }
    }

    @Override
    protected void onCosmoBikeRestServiceConnection() {
        super.onCosmoBikeRestServiceConnection();
        countries = RestObjects.getInstance().getCountries();
    }

    private final ServiceConnection profileServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The cast to LocalBinder works because the binder is the service's local binder
            // object.
            profileBinder = (ProfileService.LocalBinder) iBinder;
            userConnected = profileBinder.getUserConnected();

            // Stored contacts are added first and the extra contact last, so when the list already
            // holds three contacts, the cap drops the extra one.
            final List<Contact> contacts = profileBinder.getUserContacts();
            for (Contact contact : contacts) {
                contactListAdapter.addContact(contact);
                contactListAdapter.notifyDataSetChanged();
            }

            initNewContact();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, saveContacts does nothing until the service connects again.
            profileBinder = null;
        }
    };



    private void initNewContact(){
        // Removing the extra after use stops later reconnections, which call this method again,
        // from re-adding a contact the user may since have removed.
        final Contact extraContact = (Contact) getIntent().getSerializableExtra("CONTACT");
        if (extraContact != null){
            contactListAdapter.addContact(extraContact);
            contactListAdapter.notifyDataSetChanged();
            getIntent().removeExtra("CONTACT");
        }
    }


    private void openAndroidContacts(){
        final Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    /**
     * The reverse of openChoicePopup: labels 1 and 2 are cleared and labels 3 and 4 set.
     * onButton3Action cancels the removal, and onButton4Action removes contactToRemove.
     */
    private void popupRemoveContact(Contact contact){
        this.contactToRemove = contact;
        dialogBtn1 = null;
        dialogBtn2 = null;
        this.dialogTitle = getText(R.string.remove_contact_title);
        this.dialogContent = getText(R.string.remove_contact_label);
        this.dialogBtn3 = getString(R.string.remove_contact_button1);
        dialogBtn4 = getString(R.string.remove_contact_button2);
        cosmoDial = new CosmoDialog(this, this, 0);
        cosmoDial.setCancelable(false);
        cosmoDial.setCanceledOnTouchOutside(false);
        cosmoDial.show();
    }

    private void openChoicePopup(){
        dialogBtn3 = null;
        dialogBtn4 = null;
        this.dialogTitle = getText(R.string.create_contact_choice_title);
        // Content is reset because the remove dialog may have left its text in the shared field.
        this.dialogContent = "";
        dialogBtn1 = getString(R.string.create_contact_choice_button1);
        dialogBtn2 = getString(R.string.create_contact_choice_button2);
        cosmoDial = new CosmoDialog(this, this, 0);
        cosmoDial.setCancelable(false);
        cosmoDial.setCanceledOnTouchOutside(false);
        cosmoDial.show();
    }

    private void openCreatePopup(){
        cosmoEditDial = new CosmoCreateContactDialog(this, this, countries);
        cosmoEditDial.setCancelable(false);
        cosmoEditDial.setCanceledOnTouchOutside(false);
        cosmoEditDial.show();
    }



    private void saveContacts(){
        if (profileBinder != null) {
            // Passes the adapter's list, including toggle changes made directly on the Contact
            // objects.
            profileBinder.reloadContacts(contactListAdapter.contacts);
        }
    }



    /**
     * Caches a row's child views in the row's tag, so getView looks them up only when a row is
     * first inflated.
     */
    static class ViewHolder {
        TextView contactName;
        ImageView contactFlagAlert;
        ImageView contactFlagTracking;
        ImageView remove;
    }


    private class ContactListAdapter extends BaseAdapter {

        /**
         * Backing list. addContact keeps it at three entries or fewer, with no entries equal to
         * each other.
         */
        private ArrayList<Contact> contacts;
        private LayoutInflater mInflator;

        public ContactListAdapter() {
            super();
            contacts = new ArrayList<>();
            mInflator = ContactManageContactActivity.this.getLayoutInflater();
        }

        /**
         * Ignores a contact that equals one already listed, by Contact.equals, or that would be a
         * fourth entry. For example, with three contacts listed, a new one is dropped without any
         * message. Callers must call notifyDataSetChanged themselves.
         */
        public void addContact(Contact contact) {
            if (!contacts.contains(contact)) {
                if (contacts.size() < 3) {
                    contacts.add(contact);
                }
            }
        }

        public Contact getContact(int position) {
            return contacts.get(position);
        }

        public void clear() {
            contacts.clear();
        }

        /**
         * Unlike addContact, this refreshes the list itself.
         */
        public void removeContact(Contact contact){
            contacts.remove(contact);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return contacts.size();
        }

        @Override
        public Object getItem(int i) {
            return contacts.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when an earlier contact is removed.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                // Inflated without a parent. When the ListView recycles the row, the holder stored
                // in its tag is reused.
                view = mInflator.inflate(R.layout.listitem_contact_detail, null);
                viewHolder = new ViewHolder();

                viewHolder.contactName = (TextView) view.findViewById(R.id.contact_name);
                viewHolder.contactFlagAlert = (ImageView) view.findViewById(R.id.contact_flag_alert);
                viewHolder.contactFlagTracking = (ImageView) view.findViewById(R.id.contact_flag_tracking);
                viewHolder.remove = (ImageView) view.findViewById(R.id.contact_remove);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // Listeners are set again on every bind, because a recycled row still carries
            // listeners for the contact it showed before.
            final Contact contact = contacts.get(i);

            viewHolder.contactName.setText(FormatUtils.concat(contact.getFirstName(), contact.getLastName()));


            if (contact.isCrashNotificationEnabled()) {
                viewHolder.contactFlagAlert.setImageResource(R.drawable.ic_toggle_on);
            } else {
                viewHolder.contactFlagAlert.setImageResource(R.drawable.ic_toggle_off);
            }

            viewHolder.contactFlagAlert.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles change the Contact object in place and redraw the list; they reach
                    // the service only when onPause calls saveContacts.
                    contact.setCrashNotificationEnabled(!contact.isCrashNotificationEnabled());
                    notifyDataSetChanged();
                }
            });

            if (contact.isLocationShared()) {
                viewHolder.contactFlagTracking.setImageResource(R.drawable.ic_toggle_on);
            } else {
                viewHolder.contactFlagTracking.setImageResource(R.drawable.ic_toggle_off);
            }

            viewHolder.contactFlagTracking.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    contact.setLocationShared(!contact.isLocationShared());
                    notifyDataSetChanged();
                }
            });

            viewHolder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removal waits for the confirmation dialog.
                    popupRemoveContact(contact);
                }
            });


            return view;
        }


    }

    @Override
    public CharSequence getDialogTitle() {
        return dialogTitle;
    }

    @Override
    public CharSequence getDialogContent() {
        return dialogContent;
    }

    @Override
    public String getButton1Label() {
        return dialogBtn1;
    }

    @Override
    public String getButton2Label() {
        return dialogBtn2;
    }

    @Override
    public String getButton3Label() {
        return dialogBtn3;
    }

    @Override
    public String getButton4Label() {
        return dialogBtn4;
    }

    @Override
    public void onButton1Action() {
        openCreatePopup();
    }

    @Override
    public void onButton2Action() {
        openAndroidContacts();
    }

    @Override
    public void onButton3Action() {
        // Keep button of the remove dialog: nothing is removed.
        contactToRemove = null;
        cosmoDial.dismiss();
    }

    @Override
    public void onButton4Action() {
        // Remove button: deletes the remembered contact, and removeContact refreshes the list.
        contactListAdapter.removeContact(contactToRemove);
        contactToRemove = null;
        cosmoDial.dismiss();
    }

    @Override
    public void onButton1EditAction() {
        // Cancel button of the form dialog; the null check covers a call before openCreatePopup
        // has run.
        if (cosmoEditDial != null) {
            cosmoEditDial.dismiss();
        }
    }

    @Override
    public void onButton2EditAction() {
        final Contact contact = new Contact();
        // The first field becomes the last name and the second the phone, as on the home screen.
        // The contact joins the list under the same cap and duplicate rules.
        contact.setLastName(cosmoEditDial.getText1Value());
        contact.setPhone(cosmoEditDial.getText2Value());

        // Posts the list change to the UI thread; runOnUiThread runs it at once if the call
        // already comes from that thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                contactListAdapter.addContact(contact);
                contactListAdapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public CharSequence getDescription() {
        return null;
    }

    @Override
    public String getButtonPlusLabel() {
        return null;
    }

    @Override
    public void onButtonPlusAction() {

    }

    @Override
    public String getRenameLabel() {
        return null;
    }

    @Override
    public void onButtonRenameAction() {

    }
}
