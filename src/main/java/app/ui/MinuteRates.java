/*
 * Holds a fixed table from rate id to an integer rate and scales an amount by that rate divided by
 * 60. The map is built once in the static block, and buildOrThrow fails there on any duplicate
 * key.
 */
package app.ui;

import com.google.common.collect.ImmutableMap;

public abstract class MinuteRates {
    public static final ImmutableMap rates;

    static {
        // Ids mapped to 0 get the same result as unknown ids in scaleByMinutes, namely 0.
        ImmutableMap.Builder tmpRates = ImmutableMap.builder();
        tmpRates.put(100, 521047);
        tmpRates.put(150, 1143920);
        tmpRates.put(151, 1143920);
        tmpRates.put(152, 1143920);
        tmpRates.put(153, 521047);
        tmpRates.put(156, 521047);
        tmpRates.put(154, 59222);
        tmpRates.put(200, 59222);
        tmpRates.put(201, 54255);
        tmpRates.put(202, 56342);
        tmpRates.put(301, 44662);
        tmpRates.put(304, 54730);
        tmpRates.put(305, 13849);
        tmpRates.put(308, 54730);
        tmpRates.put(310, 54730);
        tmpRates.put(311, 44662);
        tmpRates.put(312, 54730);
        tmpRates.put(314, 54730);
        tmpRates.put(300, 126248);
        tmpRates.put(309, 126248);
        tmpRates.put(317, 126248);
        tmpRates.put(306, 0);
        tmpRates.put(302, 692131);
        tmpRates.put(155, 0);
        tmpRates.put(307, 0);
        tmpRates.put(303, 0);
        rates = tmpRates.buildOrThrow();
    }

    /**
     * Returns 0 for an id that is not in the table or has a zero rate. Otherwise it returns the
     * rate divided by 60, times amount, rounded to the nearest long.
     */
    public static long scaleByMinutes(int rateId, long amount) {
        if (rates.get(rateId) == null || ((Integer) rates.get(rateId)).intValue() == 0) return 0;
        // Example: id 200 (59222) with amount 30 gives round(59222 / 60 * 30) = 29611. The math is
        // in double, and Math.round(double) returns a long.
        return Math.round(((Integer) rates.get(rateId)).intValue() / 60.0 * amount);
    }

}
