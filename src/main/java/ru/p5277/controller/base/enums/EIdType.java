/*
 * Identifier kinds with numeric codes, mapped back through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EIdType {
    ID(1),
    UID(2),
    UNSUPPORTED(-1);
    
    private int id;
    
    EIdType(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }

    /**
     * Unknown codes give UNSUPPORTED (-1), never null.
     */
    public static EIdType fromInt(int l_id) {
        EIdType resutl = ids.get(l_id);
        if(null == resutl) resutl = UNSUPPORTED;
        return resutl;
    }

    private static final Map<Integer, EIdType> ids = new HashMap<>();
    static{
        for(EIdType type : EIdType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
