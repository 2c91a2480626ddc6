/*
 * A Spinner over a list of CountryParam entries that maps a phone number to a selected country and
 * a national number in a registered EditText, and maps them back. setCustomMasterCountriesList has
 * to run first, because every selection looks the country up in that list, and a code that is not
 * in the list selects nothing. setFullNumber parses with libphonenumber and fills the field.
 * getFullNumberWithPlus and isValidFullNumber rebuild "+code" plus the field's digits, and the
 * second checks that number. One PhoneNumberUtil is created on first use and kept.
 */
package com.lanravik.cosmo_bike_android.view.countrycodepicker;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import com.lanravik.cosmo_bike_android.util.FormatUtils;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Picks the country of a phone number from the master list, and checks the full number, country
 * code and the registered field's text, with libphonenumber.
 */
public class CountryCodePicker extends Spinner {

    /**
     * The same list backs the adapter, so an index in it is a spinner position, which
     * selectCountry relies on.
     */
    private List<CountryParam> countries = new ArrayList<>();
    private EditText carrierNumberEditText;
    private PhoneNumberUtil phoneNumberUtil;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCustomMasterCountriesList(List<CountryParam> countries) {
        this.countries = countries;
        ArrayAdapter<CountryParam> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        setAdapter(adapter);
    }

    public void setDefaultCountryUsingNameCode(String nameCode) {
        selectCountry(new CountryParam(nameCode));
    }

    /**
     * Selects the country of the SIM card, or of the network, when the list holds it.
     */
    public void setAutoDetectedCountry(boolean autoDetect) {
        if (autoDetect) {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                String nameCode = telephonyManager.getSimCountryIso();
                // The SIM's ISO code comes first, and the network's is used only when the SIM
                // gives none. Case does not matter, since CountryParam equality ignores it.
                if (TextUtils.isEmpty(nameCode)) {
                    nameCode = telephonyManager.getNetworkCountryIso();
                }
                if (!TextUtils.isEmpty(nameCode)) {
                    selectCountry(new CountryParam(nameCode));
                }
            }
        }
    }

    public void registerCarrierNumberEditText(EditText editText) {
        this.carrierNumberEditText = editText;
    }

    /**
     * Selects the country of the number's code and puts the national number in the field.
     */
    public void setFullNumber(String fullNumber) {
        String number = FormatUtils.formatPhone(fullNumber);
        try {
            // With no default region, libphonenumber parses only numbers in international form
            // with a leading "+". Any other text throws and is put into the field unchanged.
            Phonenumber.PhoneNumber phoneNumber = getPhoneNumberUtil().parse(number, null);
            for (CountryParam country : countries) {
                // Example: "+33612345678" has country code 33, so the first entry whose phone code
                // is "33" is selected and the field gets "612345678". When several entries share a
                // code, the first in list order wins. When none matches, the formatted full number
                // stays in the field.
                if (String.valueOf(phoneNumber.getCountryCode()).equals(country.getPhoneCode())) {
                    selectCountry(country);
                    number = getPhoneNumberUtil().getNationalSignificantNumber(phoneNumber);
                    break;
                }
            }
        } catch (NumberParseException e) {
            // not a full number: it is shown as it is
        }
        if (carrierNumberEditText != null) {
            carrierNumberEditText.setText(number);
        }
    }

    /**
     * @return "+", the selected country's code, then the field's digits; null without a country
     */
    public String getFullNumberWithPlus() {
        // This is null when nothing is selected, for instance with an empty list.
        CountryParam country = (CountryParam) getSelectedItem();
        if (country == null || carrierNumberEditText == null) {
            return null;
        }
        String number = FormatUtils.formatPhone(carrierNumberEditText.getText().toString());
        // Every character except 0-9 is dropped from the formatted text, so spaces or dashes never
        // reach the result.
        return "+" + country.getPhoneCode() + number.replaceAll("[^0-9]", "");
    }

    public boolean isValidFullNumber() {
        String fullNumber = getFullNumberWithPlus();
        // A blank field counts as invalid even though "+code" alone would be returned. The field
        // is non-null here, because getFullNumberWithPlus returns null without it.
        if (fullNumber == null || TextUtils.isEmpty(carrierNumberEditText.getText().toString().trim())) {
            return false;
        }
        try {
            CountryParam country = (CountryParam) getSelectedItem();
            // The name code is upper-cased in a fixed locale, so it forms a region code such as
            // "FR" whatever the device's language.
            Phonenumber.PhoneNumber phoneNumber = getPhoneNumberUtil().parse(fullNumber, country.getNameCode().toUpperCase(Locale.US));
            return getPhoneNumberUtil().isValidNumber(phoneNumber);
        } catch (NumberParseException e) {
            return false;
        }
    }

    private void selectCountry(CountryParam country) {
        // indexOf uses CountryParam.equals, which compares only name codes and ignores case, so a
        // bare CountryParam("fr") finds the full "FR" entry. A result of -1 leaves the selection
        // unchanged.
        int position = countries.indexOf(country);
        if (position >= 0) {
            setSelection(position);
        }
    }

    private PhoneNumberUtil getPhoneNumberUtil() {
        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.createInstance(getContext());
        }
        return phoneNumberUtil;
    }
}
