/*
 * Shows a form for a contact name and a phone number, with a country code picker that checks the
 * number typed in the phone field. onCreate inflates the layout, limits the picker to the
 * countries passed in and wires both buttons to the CosmoActivityEditDialog callback. Button 2
 * calls the callback only after the name and the number pass their checks. A caller reads the
 * entered values through getText1Value and getText2Value, which use the views found in onCreate.
 * onStop drops the references to the activity and the callback.
 */
package com.lanravik.cosmo_bike_android.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanravik.cosmo_bike_android.CosmoActivityEditDialog;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryCodePicker;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import java.util.ArrayList;
import java.util.List;

public class CosmoCreateContactDialog extends Dialog
{

    private Activity parentActivity;

    private LinearLayout linearLayout;

    private CountryCodePicker countryCodePicker;

    private EditText editPhoneNumber;

    private CosmoActivityEditDialog activityDialog;

    private Button button1;

    private Button button2;

    private TextView title;

    private EditText name;

    private int backgroundColor = -1;

    /**
     * Replaced by the constructor's list, which onCreate hands to the picker as its master country
     * list.
     */
    private List< CountryParam > countries = new ArrayList<>();


    public CosmoCreateContactDialog( Activity parentActivity, CosmoActivityEditDialog activityDialog, final List< CountryParam > countries )
    {
        super ( parentActivity );

        this.parentActivity = parentActivity;
        this.activityDialog = activityDialog;
        this.countries = countries;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        requestWindowFeature( Window.FEATURE_NO_TITLE );

        setContentView( R.layout.cosmo_edit_dialog );

        linearLayout = ( LinearLayout )findViewById( R.id.cosmo_edit_dialog_root );

        // -1 means no custom color, so the layout's own background stays.
        if ( backgroundColor != -1 )
        {
            linearLayout.setBackgroundColor( backgroundColor );
        }

        title = ( TextView )findViewById( R.id.cosmo_edit_dialog_title );

        name = (EditText)findViewById( R.id.cosmo_edit_dialog_text1 );

        countryCodePicker = ( CountryCodePicker )findViewById( R.id.user_country_code_phone );
        countryCodePicker.setCustomMasterCountriesList(countries);
        countryCodePicker.setDefaultCountryUsingNameCode("fr");
        countryCodePicker.setAutoDetectedCountry(true);
        editPhoneNumber = ( EditText )findViewById( R.id.cosmo_edit_dialog_text2 );
        editPhoneNumber.setOnFocusChangeListener( new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange( View v, boolean hasFocus )
            {
                // The error appears only when focus leaves the phone field and the picker does not
                // accept the full number.
                if (!hasFocus && !countryCodePicker.isValidFullNumber() ) {
                    editPhoneNumber.setError( parentActivity.getString( R.string.error_invalid_phone ) );
                }
            }
        } );

        // The picker is given the phone field, and the checks below ask the picker, not the field,
        // whether the number is valid.
        countryCodePicker.registerCarrierNumberEditText( editPhoneNumber );

        button1 = ( Button )findViewById( R.id.cosmo_edit_dialog_btn1 );

        button1.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Button 1 closes the dialog without any check of the name or the number.
                activityDialog.onButton1EditAction();

                dismiss();

            }
        } );

        button2 = ( Button )findViewById( R.id.cosmo_edit_dialog_btn2 );

        button2.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick( View v )
            {
                // Checks stop at the first failure, so an empty name gets its error and the number
                // is not checked on that tap. For example, name "" with an invalid number marks
                // only the name field. On success the callback runs before dismiss.
                if (TextUtils.isEmpty( name.getText().toString() )) {
                    name.setError( parentActivity.getString( R.string.error_empty_name ) );
                } else if ( !countryCodePicker.isValidFullNumber() ) {
                    editPhoneNumber.setError( parentActivity.getString( R.string.error_invalid_phone ) );
                } else {
                    activityDialog.onButton2EditAction();
                    dismiss();
                }

            }
        } );

    }


    @Override
    protected void onStop()
    {

        parentActivity = null;
        activityDialog = null;

        super.onStop();
    }


    public String getText1Value() {
        // Null until onCreate has found the field, otherwise the current text, which may be empty.
        return (name != null) ? name.getText().toString() : null;
    }

    public String getText2Value() {
        // Gives either the picker's getFullNumberWithPlus result or null, so a number the picker
        // rejects never reaches the caller.
        return ( countryCodePicker.isValidFullNumber() ) ? countryCodePicker.getFullNumberWithPlus() : null;
    }
}
