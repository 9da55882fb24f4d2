/*
 * Device kinds with numeric codes 1 to 4, plus UNSUPPORTED at 65535. Codes are mapped back through
 * a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EDeviceType {
    SCENARIO_LAUNCHER(1),
    BRIDGE(2),
    SCENARIO_BLOCKER(3),
    NETMON(4),
    UNSUPPORTED(65535);
    
    private int id;

    EDeviceType(int l_id) {id = l_id;}

    public int get_id() {return id;}

    /**
     * Any unknown code, such as 0 or 5, gives UNSUPPORTED.
     */
    public static EDeviceType fromInt(int l_id) {
        EDeviceType resutl = ids.get(l_id);
        if(null == resutl) resutl = UNSUPPORTED;
        return resutl;
    }

    private static final Map<Integer, EDeviceType> ids = new HashMap<>();
    static{
        for(EDeviceType type : EDeviceType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
