/*
 * Aggregation periods, each with a numeric code and an interval in milliseconds. The codes are
 * mapped back through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAggregationPeriod implements Comparable<EAggregationPeriod> {
    BY_LOCATION(0),
    NEVER(1),
    WHEN_CHANGED(2),
    /**
     * The intervals are in milliseconds: 5 * 60 * 1000 = 300000. The largest, PER_DAY at 86400000,
     * still fits in the int arithmetic.
     */
    PER_MINUTE(3, 1 * 60 * 1000),
    PER_5_MINUTE(4, 5 * 60 * 1000),
    PER_10_MINUTE(5, 10 * 60 * 1000),
    PER_15_MINUTE(6, 15 * 60 * 1000),
    PER_HALF_HOUR(7, 30 * 60 * 1000),
    PER_HOUR(8, 1 * 60 * 60 * 1000),
    PER_3_HOURS(9, 3 * 60 * 60 * 1000),
    PER_6_HOUR(10, 6 * 60 * 60 * 1000),
    PER_12_HOUR(11, 12 * 60 * 60 * 1000),
    PER_DAY(12, 24 * 60 * 60 * 1000);

    private int id;
    private long period;

    /**
     * BY_LOCATION, NEVER and WHEN_CHANGED have no fixed interval and report Long.MAX_VALUE.
     */
    EAggregationPeriod(int l_id) {
        id = l_id;
        period = Long.MAX_VALUE;
    }

    EAggregationPeriod(int l_id, long l_period) {
        id = l_id;
        period = l_period;
    }

    public int get_id() {
        return id;
    }

    public long get_period() {
        return period;
    }

    /**
     * Returns null for an unknown code such as 13.
     */
    public static EAggregationPeriod fromInt(int l_id) {
        return ids.get(l_id);
    }
    private static final Map<Integer, EAggregationPeriod> ids = new HashMap<>();
    static{
        for(EAggregationPeriod type : EAggregationPeriod.values()){
            ids.put(type.get_id(), type);
        }
    }
}
