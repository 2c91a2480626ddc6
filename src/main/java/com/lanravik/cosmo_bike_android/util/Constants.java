/*
 * Shared string codes for distance, weight and height units, plus name prefixes ending in an
 * underscore. FormatUtils and CaloriesCalculator compare unit arguments against these exact values
 * with equals.
 */
package com.lanravik.cosmo_bike_android.util;

public class Constants {
    public final static String DISTANCE_UNIT_MILES = "mi";
    public final static String DISTANCE_UNIT_KM ="km";
    public final static String WEIGHT_UNIT_LB = "lb";
    public final static String WEIGHT_UNIT_KG = "kg";
    public final static String HEIGHT_UNIT_CM ="cm";
    public final static String HEIGHT_UNIT_IN="in";
    public final static String CIVILITY_PREFIX_STRINGS="civility_";
    public final static String COUNTRY_PREFIX_STRINGS = "country_";
    public final static String LANGUAGE_PREFIX_STRINGS = "language_";
}
