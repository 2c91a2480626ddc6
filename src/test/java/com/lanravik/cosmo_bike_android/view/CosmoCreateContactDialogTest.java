/*
 * Drives the create-contact dialog through its save button and checks that a missing name or a
 * too-short number sets an error on the matching field and keeps the save callback from running,
 * while a valid number is returned with its country code.
 */
package com.lanravik.cosmo_bike_android.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.EditText;

import com.lanravik.cosmo_bike_android.CosmoActivityEditDialog;
import com.lanravik.cosmo_bike_android.R;
import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CosmoCreateContactDialogTest {

    @Test
    public void refusesAnEmptyNameAndAnInvalidNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final StringBuilder done = new StringBuilder();
        // The callback records which button ran, so an empty string means the dialog refused to
        // finish.
        CosmoCreateContactDialog dialog = new CosmoCreateContactDialog(activity, new CosmoActivityEditDialog() {
            public void onButton1EditAction() { done.append("cancel"); }
            public void onButton2EditAction() { done.append("save"); }
        }, new ArrayList<>(Arrays.asList(new CountryParam("gb", "44", "United Kingdom"), new CountryParam("fr", "33", "France"))));
        dialog.show();
        EditText name = dialog.findViewById(R.id.cosmo_edit_dialog_text1);
        EditText phone = dialog.findViewById(R.id.cosmo_edit_dialog_text2);

        // The number is valid, so only the empty name can block the save here.
        phone.setText("6 12 34 56 78");
        dialog.findViewById(R.id.cosmo_edit_dialog_btn2).performClick();
        assertNotNull(name.getError());
        assertEquals("", done.toString());

        name.setText("Zoé");
        phone.setText("6 12");
        dialog.findViewById(R.id.cosmo_edit_dialog_btn2).performClick();
        assertNotNull(phone.getError());
        // While the number is invalid, the dialog gives null instead of a partial number.
        assertNull(dialog.getText2Value());
        assertEquals("", done.toString());

        phone.setText("6 12 34 56 78");
        // The national number comes back in international form, with the +33 code added and the
        // spaces dropped.
        assertEquals("+33612345678", dialog.getText2Value());
        dialog.findViewById(R.id.cosmo_edit_dialog_btn2).performClick();
        assertEquals("save", done.toString());
    }
}
