/*
 * Service kinds with numeric codes, mapped back through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EServiceType implements Comparable<EServiceType> {
    TCP_IP_PNP(1), RADIUS(2), TCP_BRIDGE(3), UNSOPPORTED(0);

    private int id;
    
    EServiceType(int l_id) {
        id = l_id;
    }
    
    public int get_id() {
        return id;
    }
    
    /**
     * Unknown codes give UNSOPPORTED (0), never null.
     */
    public static EServiceType fromInt(int l_id) {
        EServiceType result = ids.get(l_id);
        if (null == result)
            result = UNSOPPORTED;
        return result;
    }
    private static final Map<Integer, EServiceType> ids = new HashMap<>();
    static{
        for(EServiceType type : EServiceType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
