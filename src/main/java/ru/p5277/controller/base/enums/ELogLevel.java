/*
 * Log levels with codes 0 to 5, mapped back through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum ELogLevel {
    DISABLE(0),
    ERROR(1),
    WARINIG(2),
    NORMAL(3),
    DEBUG(4),
    PANIC(5);
    
    private int id;

    ELogLevel(int l_id) {id = l_id;}

    public int get_id(){return id;}

    /**
     * Unknown codes fall back to NORMAL (3). For example, fromInt(9) gives NORMAL.
     */
    public static ELogLevel fromInt(int l_id){
        ELogLevel resutl = ids.get(l_id);
        if(null==resutl) resutl = NORMAL;
        return resutl;
    }
    
    private static final Map<Integer, ELogLevel> ids = new HashMap<>();
    static{
        for(ELogLevel type : ELogLevel.values()){
            ids.put(type.get_id(), type);
        }
    }
}
