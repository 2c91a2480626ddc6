/*
 * Converts raw values into display strings and back. Distances in meters and speeds in meters per
 * second are scaled to km or miles, durations become clock-style text, names are joined and cut to
 * length, and user-entered text is parsed into numbers. Unit codes are matched against Constants
 * with equals, so an unknown or null code leaves distances and speeds in meters. Dates go through
 * LocaleHelper's formats.
 */
package com.lanravik.cosmo_bike_android.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.ParseException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Utilities to format String values
 */
public class FormatUtils {

    private static final float METER_TO_KM = 0.001f;
    private static final float METER_TO_MILES = 0.000621371f;
    private static final float KG_TO_LB = 2.20462f;
    private static final float CM_TO_IN = 0.393701f;
    /**
     * Prints at most one decimal and drops a trailing zero, using the default locale's decimal
     * separator: 2.0 gives "2" and 1.46 gives "1.5".
     */
    private static final DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("0.#");

    /**
     * Used to format the distance into a User-Friendly String
     *
     * @param distance         in meter
     * @param distanceUnitCode km, mi or null
     * @return formatted String value
     */
    public static String formatDistanceWithUnit(float distance, String distanceUnitCode) {
        // A negative distance yields "--" and the unit is still appended after it.
        StringBuilder sb = new StringBuilder(formatDistanceWithoutUnit(distance, distanceUnitCode));
        if (distanceUnitCode != null) {
            sb.append(" ");
            sb.append(distanceUnitCode);// km or miles
        }
        return sb.toString();
    }

    public static String formatDurationHHMMSS(long duration) {
        if (duration < 0) {
            return "--";
        }
        // Example: 3725 seconds gives s=5, m=62%60=2 and hr=1, so "01:02:05"; hours are not
        // wrapped at 24.
        long s = duration % 60;
        long m = (duration / 60) % 60;
        long hr = (duration / 60) / 60;
        return String.format("%02d:%02d:%02d", hr, m, s);
    }

    public static String formatDistanceWithoutUnit(float distance, String distanceUnitCode) {
        if (distance < 0) {
            return "--";
        }
        // any other unit keeps the distance in meter
        if (Constants.DISTANCE_UNIT_KM.equals(distanceUnitCode)) {
            // Example: 1500 m gives 1.5 km, shown as "1.5", or 0.932 mi, shown as "0.9".
            distance = distance * METER_TO_KM;
        } else if (Constants.DISTANCE_UNIT_MILES.equals(distanceUnitCode)) {
            distance = distance * METER_TO_MILES;
        }
        return ONE_DECIMAL_FORMAT.format(distance);
    }

    public static String formatDurationHHMM(int durationSec) {
        // Seconds are dropped, not rounded, so 3725 gives "01:02"; negative input is not guarded
        // here as it is in formatDurationHHMMSS.
        int hour = durationSec / 3600;
        int minute = (durationSec - hour * 3600) / 60;
        return String.format("%02d:%02d", hour, minute);
    }

    public static String concat(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder("");
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }
        // trim removes the trailing space left when the last name is empty, so ("John", null)
        // gives "John".
        return builder.toString().trim();
    }

    public static String msTimeFormatter(long timeInMs) {
        // Minutes are not wrapped into hours: 125000 ms gives "02:05" and 3600000 ms gives
        // "60:00".
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(timeInMs),
                TimeUnit.MILLISECONDS.toSeconds(timeInMs) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(timeInMs)));
    }


    public static String formatDateISO8601WithTZ(Date date) {
        return LocaleHelper.getDateFormat().format(date);
    }

    public static String formatDateISO8601WithTZForSMS(Date date) {
        return LocaleHelper.getDateFormatForSms().format(date);
    }

    public static String formatSpeedWithUnitByHour(float speedMperS, String speedUnit) {
        StringBuilder sb = new StringBuilder(formatSpeedWithoutUnitByHour(speedMperS, speedUnit));
        return sb.append(" ").append(speedUnit).append("/h").toString();
    }

    public static String formatSpeedWithoutUnitByHour(float speedMperS, String speedUnit) {
        return format1Dec(computeSpeedInUnitByHour(speedMperS, speedUnit));
    }

    public static float computeSpeedInUnitByHour(float speedMperS, String speedUnit) {
        if (speedMperS < 0) {
            return -1;
        }
        // Example: 5 m/s is 18000 m/h, so 18 km/h or about 11.2 mi/h. A unit other than km or mi
        // returns meters per hour, and -1 marks a negative input.
        float speedMperH = speedMperS * 3600;
        if (Constants.DISTANCE_UNIT_KM.equals(speedUnit)) {
            speedMperH = speedMperH * METER_TO_KM;
        } else if (Constants.DISTANCE_UNIT_MILES.equals(speedUnit)) {
            speedMperH = speedMperH * METER_TO_MILES;
        }
        return speedMperH;
    }

    public static String format1Dec(float value) {
        return ONE_DECIMAL_FORMAT.format(value);
    }

    public static String formatPossibleNullStringValue(String value) {
        if (TextUtils.isEmpty(value)) {
            return "--";
        } else {
            return value;
        }
    }

    public static String formatPossibleNullStringValueWithSpace(String value) {
        return " " + formatPossibleNullStringValue(value);
    }

    public static String formatDayMonthYearDate(Date date) {
        return LocaleHelper.getYmDateFormat().format(date);
    }


    public static double getDouble(String value) {
        return Double.parseDouble(value);
    }

    public static String formatNullableInteger(Integer value) {
        // -1 is treated like null, as a not-set marker, and both give an empty string.
        return value == null || value == -1 ? "" : "" + value;
    }

    public static String formatNullableFloat(Float value) {
        return value == null || value == -1f ? "" : format1Dec(value);
    }

    public static Integer getInteger(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        // Returns null for empty input or text that does not parse, e.g. "12a", so callers must
        // check before unboxing.
        Integer result = null;
        try {
            result = Integer.parseInt(value);
        } catch (NumberFormatException nfe) {
            // Not an integer
        }
        return result;
    }

    public static Float getFloat(String value) {
        if (TextUtils.isEmpty(value)) {
            return null;
        }
        Float result = null;
        try {
            result = Float.parseFloat(value);
        } catch (NumberFormatException nfe) {
            //Not a float
        }
        return result;
    }

    public static float getValueInMeter(String valueInUserChoicedUnit, String unit) {
        if (Constants.DISTANCE_UNIT_KM.equals(unit)) {
            // Reverses the display conversion: "2" with km gives 2 / 0.001 = 2000 m. Any other
            // unit gives -1, and text that is not a number makes Double.parseDouble throw
            // NumberFormatException.
            return (float)getDouble(valueInUserChoicedUnit) / METER_TO_KM;
        } else if (Constants.DISTANCE_UNIT_MILES.equals(unit)) {
            return (float)getDouble(valueInUserChoicedUnit) / METER_TO_MILES;
        }
        return -1;
    }

    public static String limitDisplayNameTo30Char(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }
        String result = builder.toString();
        // Unlike concat, the result is not trimmed, so a first name alone keeps its trailing
        // space; longer names are cut to their first 30 characters.
        return result.length() <= 30 ? result : result.substring(0, 30);
    }

    public static String smsApiNameFormat(String firstName, String lastName) {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            builder.append(firstName).append(" ");
        }
        if (!TextUtils.isEmpty(lastName)) {
            builder.append(lastName);
        }

        // NFD splits each accented letter into a base letter and a combining mark, and the marks
        // are dropped as non-ASCII. Then anything but letters, digits and spaces is removed:
        // "Élodie O'Brien" gives "Elodie OBrien".
        String result = Normalizer.normalize(builder.toString(), Normalizer.Form.NFD)
                .replaceAll("[^\\p{ASCII}]", "")
                .replaceAll("[^a-zA-Z0-9 ]", "");
        return result.length() <= 30 ? result : result.substring(0, 30);
    }

    public static String limitTo10Char(double value) {
        // Cuts the Double.toString text to 10 characters, so 1234.56789012 gives "1234.56789";
        // large or tiny values may come out in exponent form such as "1.0E10".
        String result = value + "";
        return result.substring(0, Math.min(result.length(), 10));
    }

    public static String convertFromServer(String from) {
        String result = "";
        try {
            // Rewrites a trailing Z as an explicit +00:00 offset before parsing with
            // LocaleHelper's format; a date that does not parse returns an empty string.
            String cleanFrom = from.endsWith("Z") ?
                    from.replace("Z", "+00:00")
                    : from;
            Date d = LocaleHelper.getDateFormat().parse(cleanFrom);
            result = LocaleHelper.getDateFormatForSms().format(d);
        } catch (ParseException e) {
            // unparsable date: an empty string is returned
        }
        return result;
    }

    public static String formatPhone(String cleanPhone) {
        if (cleanPhone != null) {
            // Example: "0033 6 12" becomes "+33612", and null is returned unchanged.
            cleanPhone = cleanPhone.replace(" ", "");
            if (cleanPhone.startsWith("00")) {
                cleanPhone = "+" + cleanPhone.substring(2);
            }
        }
        return cleanPhone;
    }

    public static float fromLbToKg(float weight) {
        // Example: 154.324 lb / 2.20462 gives 70 kg.
        return weight / KG_TO_LB;
    }
}
