/*
 * Internal measure kinds with codes 1 to 6, mapped back through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EIntMeasureType{
    DEVICE_ID(1),
    SHOT_TIMESTAMP(2),
    NETWORK_STATUS(3),
    MODE(4),
    EXPIRED(5),
    AD(6);
    
    private final int id;

    EIntMeasureType(int l_id) {id = l_id;}

    public int get_id() {return id;}

    /**
     * Has no fallback: codes outside 1 to 6, such as 0 or 7, return null.
     */
    public static EIntMeasureType fromInt(int l_id){return ids.get(l_id);}
    
    private static final Map<Integer, EIntMeasureType> ids = new HashMap<>();
    static{
        for(EIntMeasureType type : EIntMeasureType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
