package com.lanravik.cosmo_bike_android.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.lanravik.cosmo_bike_android.model.Contact;

public class AndroidContactUtils {
    private static final String TAG = AndroidContactUtils.class.getSimpleName();

    /**
     * Get Contact information from a contact uri
     */
    public static Contact getContact(Uri contactUri, Context context) {
        // The contact URI must point at a phone data row, because the number is read from that
        // row.
        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_ALTERNATIVE,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME_ALTERNATIVE
        };

        Cursor cursor = context.getContentResolver().query(
                contactUri, projection, null, null, null);
        // Only the first row of the result is read.
        cursor.moveToFirst();

        // Retrieve the contact and the number
        int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
        // Phone.DATA1 is the same column as Phone.NUMBER.
        String number = cursor.getString(numberColumn);

        Contact contact=null;
        // Returns null when there is no number or PhoneValidator rejects it. Names are read only
        // for a valid number.
        if (number != null && PhoneValidator.validate(number)){
            contact = new Contact();

            // Stored with spaces removed and a leading 00 turned into +.
            number = FormatUtils.formatPhone(number);
            contact.setPhone(number);

            int nameColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            String rawName = cursor.getString(nameColumn);

            int nameAltColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_ALTERNATIVE);
            String alternativeName = cursor.getString(nameAltColumn);

            // The name is read as "Last,First": "Doe,John" gives first name "John" and last name
            // "Doe". A space after the comma is kept. A name without a comma becomes the first
            // name only. Without an alternative name the display name is read the same way.
            String[] altSplit = alternativeName != null ? alternativeName.split(",") : new String[0];
            if (altSplit.length == 2){
                contact.setFirstName(altSplit[1]);
                contact.setLastName(altSplit[0]);
            }else if (altSplit.length == 1){
                contact.setFirstName(altSplit[0]);
            } else { //Fallback
                rawName = cursor.getString(nameColumn);
                String[] rawNameSplit = rawName != null ? rawName.split(",") : new String[0];
                if (rawNameSplit.length == 2){
                    contact.setFirstName(rawNameSplit[1]);
                    contact.setLastName(rawNameSplit[0]);
                }else if (rawNameSplit.length == 1){
                    contact.setFirstName(rawNameSplit[0]);
                }
            }
        }
        cursor.close();
        Log.v(TAG, "Add contact " + contact);
        return contact;
    }
}
