package com.lanravik.cosmo_bike_android.util;

import android.text.TextUtils;

import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import io.michaelrocks.libphonenumber.android.NumberParseException;
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;
import io.michaelrocks.libphonenumber.android.Phonenumber;

import java.util.ArrayList;
import java.util.List;

public class PhoneValidator {

    /**
     * Null until init is called.
     */
    private static PhoneNumberUtil phoneNumberUtil;
    private static List<CountryParam> countries = new ArrayList<>();

    public static void init(PhoneNumberUtil phoneNumberUtil, List<CountryParam> countries) {
        PhoneValidator.phoneNumberUtil = phoneNumberUtil;
        PhoneValidator.countries = countries;
    }

    /**
     *
     * @param phone   can be written with spaces or not; a leading 00 is
     *                handled as +. Country codes of 1 to 3 digits are tried.
     * @return true if the phone is proper
     *               false otherwise.
     */
    public static boolean validate(String phone) {
        if (phone == null || TextUtils.isEmpty(phone)) {
            return false;
        }
        // Before init, any non-empty number is accepted.
        if (phoneNumberUtil == null) {
            return true;
        }
        phone = FormatUtils.formatPhone(phone);
        boolean result = false;
        // After an optional +, prefixes of 1, 2 and 3 digits are tried: "+33612…" tries "3",
        // "33" and "336". The first country whose rules accept the number wins.
        for (int i = 0; i < 3; i++) {
            String code = phone.startsWith("+") ? phone.substring(1, Math.min(phone.length(), i + 2))
                    : phone.substring(0, Math.min(phone.length(), i + 1));
            String countryCode = getCountryNameCode(code);
            if (countryCode != null) {
                result = validate(phone, countryCode);
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * Returns the first country whose phone code equals the prefix, or null. The name code is
     * passed to libphonenumber as the default region.
     */
    private static String getCountryNameCode(String code) {
        for (CountryParam cp : countries) {
            if (cp.getPhoneCode().equals(code)) {
                return cp.getNameCode();
            }
        }
        return null;
    }


    private static boolean validate(String phone, String countryCode) {
        try {
            // A parse failure counts as invalid instead of propagating.
            Phonenumber.PhoneNumber phoneNumber = phoneNumberUtil.parse(phone, countryCode);
            return phoneNumberUtil.isValidNumber(phoneNumber);
        }catch (NumberParseException exception){
            return false;
        }
    }
}
