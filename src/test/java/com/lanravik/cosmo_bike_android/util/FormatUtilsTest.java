/*
 * Pins down FormatUtils' unit, duration, phone, name and date formats and CaloriesCalculator's
 * effort bands with fixed inputs and their expected strings or numbers.
 */
package com.lanravik.cosmo_bike_android.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FormatUtilsTest {

    @Test
    public void convertsDistancesAndSpeedsToTheUserUnit() {
        assertEquals("1.5 km", FormatUtils.formatDistanceWithUnit(1500, Constants.DISTANCE_UNIT_KM));
        // 1500 m / 1609.344 is about 0.93 mi, shown with one decimal as "0.9 mi"; 5 m/s × 3.6
        // gives 18 km/h.
        assertEquals("0.9 mi", FormatUtils.formatDistanceWithUnit(1500, Constants.DISTANCE_UNIT_MILES));
        assertEquals("--", FormatUtils.formatDistanceWithoutUnit(-1, Constants.DISTANCE_UNIT_KM));
        assertEquals("18 km/h", FormatUtils.formatSpeedWithUnitByHour(5, Constants.DISTANCE_UNIT_KM));
        assertEquals(1500f, FormatUtils.getValueInMeter("1.5", Constants.DISTANCE_UNIT_KM), 0.01f);
        // A unit other than the known constants gives -1 instead of a value.
        assertEquals(-1f, FormatUtils.getValueInMeter("1.5", "m"), 0f);
    }

    @Test
    public void formatsDurations() {
        // 3725 s is 1 h, 2 min, 5 s. msTimeFormatter takes milliseconds and does not roll minutes
        // into hours, so 3725000 ms gives "62:05".
        assertEquals("01:02:05", FormatUtils.formatDurationHHMMSS(3725));
        assertEquals("--", FormatUtils.formatDurationHHMMSS(-1));
        assertEquals("01:02", FormatUtils.formatDurationHHMM(3725));
        assertEquals("62:05", FormatUtils.msTimeFormatter(3725000));
    }

    @Test
    public void cleansPhonesAndSmsNames() {
        assertEquals("+33612345678", FormatUtils.formatPhone("0033 6 12 34 56 78"));
        assertEquals("Zoe ONeil", FormatUtils.smsApiNameFormat("Zoé", "O'Neil"));
    }

    @Test
    public void limitsValuesToTenCharacters() {
        assertEquals("12.5", FormatUtils.limitTo10Char(12.5));
        // Ten characters include the dot, leaving seven decimals here.
        assertEquals("48.8566131", FormatUtils.limitTo10Char(48.85661314));
    }

    @Test
    public void readsAndWritesServerDates() {
        // Fixes the default zone so the local-time outputs below do not depend on the machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        assertEquals("17/12/2026 10:30", FormatUtils.convertFromServer("2026-12-17T10:30:00Z"));
        // 10:30 at +01:00 is 09:30 UTC; an unparseable string gives an empty result, not an
        // exception.
        assertEquals("17/12/2026 09:30", FormatUtils.convertFromServer("2026-12-17T10:30:00+01:00"));
        assertEquals("", FormatUtils.convertFromServer("yesterday"));
        // The same instant as the first server string, so formatting it gives that string back.
        Date date = new Date(1797503400000L);
        assertEquals("2026-12-17T10:30:00Z", FormatUtils.formatDateISO8601WithTZ(date));
        assertEquals("17/12/2026", FormatUtils.formatDayMonthYearDate(date));
    }

    @Test
    public void caloriesFollowTheEffortBandAndConvertPounds() {
        // 5 m/s = 18 km/h: moderate effort, MET 7; 70 kg for an hour gives 514.5 kcal.
        assertEquals(514.5f, CaloriesCalculator.getKcal(5, 70, 3600, Constants.WEIGHT_UNIT_KG), 0.01f);
        // 154.324 lb × 0.45359237 is about 70 kg; the wider tolerance absorbs the conversion's
        // rounding.
        assertEquals(514.5f, CaloriesCalculator.getKcal(5, 154.324f, 3600, Constants.WEIGHT_UNIT_LB), 0.1f);
        // 9 m/s = 32.4 km/h: MET 14; 3 m/s = 10.8 km/h: MET 4.
        assertEquals(1029f, CaloriesCalculator.getKcal(9, 70, 3600, Constants.WEIGHT_UNIT_KG), 0.01f);
        // All three results fit MET × kg × hours × 1.05: 7 × 70 × 1.05 = 514.5, 14 × 70 × 1.05 =
        // 1029, 4 × 70 × 1.05 = 294.
        assertEquals(294f, CaloriesCalculator.getKcal(3, 70, 3600, Constants.WEIGHT_UNIT_KG), 0.01f);
        // A 4 kg weight gives 0 kcal at any of these speeds.
        assertEquals(0f, CaloriesCalculator.getKcal(5, 4, 3600, Constants.WEIGHT_UNIT_KG), 0f);
    }
}
