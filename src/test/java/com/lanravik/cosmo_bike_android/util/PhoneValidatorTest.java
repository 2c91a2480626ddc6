/*
 * Checks that PhoneValidator, set up with every region libphonenumber supports, accepts full
 * international numbers whose country codes have one, two or three digits, and rejects short or
 * empty input.
 */
package com.lanravik.cosmo_bike_android.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanravik.cosmo_bike_android.view.countrycodepicker.CountryParam;

import io.michaelrocks.libphonenumber.android.PhoneNumberUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhoneValidatorTest {

    @Test
    public void acceptsValidNumbersOfOneToThreeDigitCountryCodes() {
        PhoneNumberUtil util = PhoneNumberUtil.createInstance(RuntimeEnvironment.getApplication());
        List<CountryParam> countries = new ArrayList<>();
        // Each region is paired with its calling code as a string; the region code also fills the
        // third argument.
        for (String region : util.getSupportedRegions()) {
            countries.add(new CountryParam(region, "" + util.getCountryCodeForRegion(region), region));
        }
        PhoneValidator.init(util, countries);

        // The cases cover +1, +33 written with the 00 prefix, and +352.
        assertTrue(PhoneValidator.validate("+1 650 253 0000"));
        assertTrue(PhoneValidator.validate("0033 6 12 34 56 78"));
        assertTrue(PhoneValidator.validate("+352 621 123 456"));
        assertFalse(PhoneValidator.validate("+33 6 12"));
        assertFalse(PhoneValidator.validate(""));
    }
}
