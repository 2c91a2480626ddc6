/*
 * Contacts start screen with a three-page image carousel and two ways to add a contact: the
 * phone's contact picker, or a form dialog for typing a name and number. In either case the
 * resulting Contact is passed as the "CONTACT" extra to ContactManageContactActivity. The activity
 * passes itself to each dialog as its callback. The getters supply the labels held in the shared
 * dialog fields, and button presses come back as the onButton actions. The country list is read
 * from RestObjects at creation and again when the REST service connects, and is handed to the form
 * dialog.
 */
package com.lanravik.cosmo_bike_android.contact;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.constraint.ConstraintLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.AbstractNavActivity;
import com.lanravik.cosmo_bike_android.CosmoActivityDialog;
import com.lanravik.cosmo_bike_android.CosmoActivityEditDialog;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.model.Contact;
import com.lanravik.cosmo_bike_android.rest.RestObjects;
import com.lanravik.cosmo_bike_android.util.AndroidContactUtils;
import com.lanravik.cosmo_bike_android.view.CosmoCreateContactDialog;
import com.lanravik.cosmo_bike_android.view.CosmoDialog;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.synnapps.carouselview.ViewListener;

import java.util.ArrayList;
import java.util.List;

public class ContactHomeActivity extends AbstractNavActivity implements CosmoActivityDialog, CosmoActivityEditDialog {

    private static final String TAG = "ContactHomeActivity";

    /**
     * Request code that matches the picker's result in onActivityResult to this request.
     */
    private static final int PICK_CONTACT_REQUEST = 100;

    private ConstraintLayout alertHomeContent;

    private CarouselView mCustomCarouselView;

    private CosmoDialog cosmoDial;

    private CosmoCreateContactDialog cosmoEditDial;

    /**
     * Text shared by every dialog this activity opens. It is set just before each dialog is shown
     * and returned by the getters below.
     */
    private CharSequence dialogTitle = "";
    private CharSequence dialogContent = "";
    private String dialogBtn1;
    private String dialogBtn2;
    private String dialogBtn3;
    private String dialogBtn4 = "";

    /**
     * Replaced in onCreate, and again on REST service connection, by the list RestObjects holds at
     * that moment.
     */
    private List<CountryParam> countries = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_home);

        // Read here, then read again by onCosmoBikeRestServiceConnection when the REST service
        // connects.
        countries = RestObjects.getInstance().getCountries();


        // Add contact button.
        TextView addContactLabel = (TextView) findViewById(R.id.alert_home_add_contact);
        addContactLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openChoicePopup();
            }
        });

        // Pick from phone contacts button.
        ImageView contactsImg = (ImageView) findViewById(R.id.alert_home_contacts);
        contactsImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAndroidContacts();
            }
        });

        alertHomeContent = (ConstraintLayout) this.findViewById(R.id.alert_home_content);
        mCustomCarouselView = (CarouselView) findViewById(R.id.custom_carousel_view);


        // Must match the three images viewListener handles; any position past 2 falls back to the
        // first image.
        mCustomCarouselView.setPageCount(3);
        mCustomCarouselView.setViewListener(viewListener);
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
                    // data is read only when the picker returned RESULT_OK. If getContact returns
                    // null, no contact is opened and an invalid-phone message is shown instead.
                    final Contact contact = AndroidContactUtils.getContact(data.getData(), this);
                    if (contact != null) {
                        final Intent intent = new Intent(ContactHomeActivity.this, ContactManageContactActivity.class);
                        // The Contact travels as a Serializable extra.
                        // ContactManageContactActivity reads it back with getSerializableExtra
                        // under the same "CONTACT" key.
                        intent.putExtra("CONTACT", contact);
                        startActivity(intent);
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

    private void openAndroidContacts(){
        // The phone-number MIME type makes the picker return a phone entry, which onActivityResult
        // handles under PICK_CONTACT_REQUEST.
        final Intent intent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
        startActivityForResult(intent, PICK_CONTACT_REQUEST);
    }

    private void openChoicePopup(){
        // Labels 3 and 4 are cleared and labels 1 and 2 are set, so the dialog gets only the
        // create and pick labels, handled by onButton1Action and onButton2Action.
        dialogBtn3 = null;
        dialogBtn4 = null;
        this.dialogTitle = getText(R.string.create_contact_choice_title);
        dialogBtn1 = getString(R.string.create_contact_choice_button1);
        dialogBtn2 = getString(R.string.create_contact_choice_button2);
        cosmoDial = new CosmoDialog(this, this, 0);
        // Back presses and outside touches leave the dialog open, so the user must answer it
        // through its buttons.
        cosmoDial.setCancelable(false);
        cosmoDial.setCanceledOnTouchOutside(false);
        cosmoDial.show();
    }

    private void openCreatePopup(){
        // The form dialog receives the current country list.
        cosmoEditDial = new CosmoCreateContactDialog(this, this, countries);
        cosmoEditDial.setCancelable(false);
        cosmoEditDial.setCanceledOnTouchOutside(false);
        cosmoEditDial.show();
    }




    private ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(int position, ImageView imageView) {
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.visuel_chute_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.visuel_chute_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.visuel_chute_3);
                    break;
                default:
                    imageView.setImageResource(R.drawable.visuel_chute_1);
                    break;
            }
        }
    };

    private ViewListener viewListener = new ViewListener() {

        @Override
        public View setViewForPosition(int position) {
            // Inflated against alertHomeContent for layout parameters but not attached (false),
            // which leaves the carousel to add the returned view.
            View customView = getLayoutInflater().inflate(R.layout.alert_carousel_view, alertHomeContent, false);
            ImageView imageView = (ImageView) customView.findViewById(R.id.custom_carousel_view_img);


            // Positions 0 to 2 each pick one of three images, and any other position shows the
            // first.
            switch (position) {
                case 0:
                    imageView.setImageResource(R.drawable.visuel_chute_1);
                    break;
                case 1:
                    imageView.setImageResource(R.drawable.visuel_chute_2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.visuel_chute_3);
                    break;
                default:
                    imageView.setImageResource(R.drawable.visuel_chute_1);
                    break;
            }

            return customView;
        }

    };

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
        // The choice dialog's create button opens the form dialog.
        openCreatePopup();
    }

    @Override
    public void onButton2Action() {
        openAndroidContacts();
    }

    @Override
    public void onButton3Action() {

    }

    @Override
    public void onButton4Action() {

    }

    @Override
    public void onButton1EditAction() {
        // Cancel button of the form dialog. The null check covers a call before openCreatePopup
        // has ever run.
        if (cosmoEditDial != null) {
            cosmoEditDial.dismiss();
        }
    }

    @Override
    public void onButton2EditAction() {
        // Save button of the form dialog: the first field becomes the last name and the second
        // becomes the phone, with no first name set. The new contact is handed to the manage
        // screen rather than stored here.
        final Contact contact = new Contact();
        contact.setLastName(cosmoEditDial.getText1Value());
        contact.setPhone(cosmoEditDial.getText2Value());

        final Intent intent = new Intent(ContactHomeActivity.this, ContactManageContactActivity.class);
        intent.putExtra("CONTACT", contact);
        startActivity(intent);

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
