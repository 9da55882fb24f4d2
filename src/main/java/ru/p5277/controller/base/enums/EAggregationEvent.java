/*
 * Maps the numeric aggregation-event codes 0 to 2 to constants through a static map that is filled
 * from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAggregationEvent implements Comparable<EAggregationEvent> {
    DISABLED(0),
    PORTS_ONLY(1),
    ALL_MEASURES(2);

    private int id;

    EAggregationEvent(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }

    /**
     * Returns null for any code other than 0, 1 or 2.
     */
    public static EAggregationEvent fromInt(int l_id) {
        return ids.get(l_id);
    }
    /**
     * This field is declared after fromInt, but it is filled when the class initializes, so it is
     * ready before any call.
     */
    private static final Map<Integer, EAggregationEvent> ids = new HashMap<>();
    static{
        for(EAggregationEvent type : EAggregationEvent.values()){
            ids.put(type.get_id(), type);
        }
    }
}
