package com.lanravik.cosmo_bike_android.util;

public class CaloriesCalculator {

    private static final int SPEED_LIMIT_30 = 30;
    private static final int SPEED_LIMIT_22 = 22;
    private static final int SPEED_LIMIT_16 = 16;

    /**
     * Approximation of the number of calories burned according to sport type activity.
     *
     * @param avgSpeed     the average speed
     * @param weight       the weight
     * @param duration     the duration in seconds
     * @param weightUnit   the unit
     * @return the number of calories burned during the duration
     */
    public static float getKcal(float avgSpeed, float weight, long duration, String weightUnit) {
        // Weights under 5, in either unit, give 0 kcal.
        if (weight < 5) {
            return 0;
        }
        float weightKg = Constants.WEIGHT_UNIT_LB.equals(weightUnit) ? FormatUtils.fromLbToKg(weight) : weight;
        int met = getMet(avgSpeed);
        // kcal = MET × 3.5 × kg / 200 per minute, times duration / 60. Example: MET 7, 70 kg, 3600
        // s gives 8.575 × 60 = 514.5 kcal.
        return (float) ((((met * 3.5 * weightKg) / 200) * duration) / 60);
    }

    private static int getMet(float avgSpeed) {
        // avgSpeed is in m/s. The thresholds are strict, so exactly 22 km/h gives MET 7.
        float speedKmH = FormatUtils.computeSpeedInUnitByHour(avgSpeed, Constants.DISTANCE_UNIT_KM);
        if (speedKmH > SPEED_LIMIT_30) {
            return 14;
        } else if (speedKmH > SPEED_LIMIT_22) {
            return 10;
        } else if (speedKmH > SPEED_LIMIT_16) {// moderate effort: 16–22 km/h
            return 7;
        } else {// light effort: < 16 km/h (< 10.0 mph)
            return 4;
        }
    }
}
