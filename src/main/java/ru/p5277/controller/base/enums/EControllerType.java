/*
 * Controller platform kinds with numeric codes, mapped back through a static map filled from
 * values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EControllerType{
    RELEASED(0),
    PC(1),
    CLOUD(2),
    NANOPI_NEO(3),
    NANOPI_DUO(4),
    ORANGEPI_ZERO(5),
    ORANGEPI_PC(6),
    ORANGEPI_PC_PLUS(7),
    RASPBERRY_PI_V2(8),
    MOBILE_DEVICE(9),
    BY_CLIENT(10);

    private int id;

    EControllerType(int l_id) {id = l_id;}

    public int get_id() {return id;}

    /**
     * Unknown codes fall back to RELEASED (code 0) instead of returning null. For example,
     * fromInt(11) gives RELEASED.
     */
    public static EControllerType fromInt(int l_id) {
        EControllerType resutl = ids.get(l_id);
        if(null == resutl) resutl = RELEASED;
        return resutl;
    }

    private static final Map<Integer, EControllerType> ids = new HashMap<>();
    static{
        for(EControllerType type : EControllerType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
