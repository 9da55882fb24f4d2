/*
 * Comparison conditions, each with a numeric code and a display symbol. Codes are mapped back
 * through a static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EConditionType {
    NOP(0, ""),
    EQUAL(1, "="),
    NOT_EQUAL(2, "≠"),
    MORE(3, ">"),
    MORE_EQUAL(4, "≥ "),
    LESS(5, "<"),
    LESS_EQUAL(6, "≤"),
    IN(7, "∈"),
    OUT(8, "∉"),
    DELTA_TIME_MORE(9, "ΔTs>"),
    /**
     * Id -1 is also in the map, so both fromInt(-1) and any unknown code return this constant.
     */
    UNSUPPORTED(-1, "!не поддерживается!");

    private int    id;
    private String text;

    EConditionType(int l_id, String l_text) {
        id = l_id;
        text = l_text;
    }

    public int get_id() {
        return id;
    }

    public String get_text() {
        return text;
    }

    /**
     * Never returns null. For example, fromInt(10) gives UNSUPPORTED.
     */
    public static EConditionType fromInt(int l_id) {
        EConditionType resutl = ids.get(l_id);
        if(null == resutl) resutl = UNSUPPORTED;
        return resutl;
    }

    /**
     * Returns the symbol, so concatenation shows ">" for MORE.
     */
    @Override
    public String toString() {return text;}

    private static final Map<Integer, EConditionType> ids = new HashMap<>();
    static{
        for(EConditionType type : EConditionType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
