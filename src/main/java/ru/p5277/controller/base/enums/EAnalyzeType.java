/*
 * Analysis kinds, each with a numeric code and a short label. Codes are mapped back through a
 * static map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EAnalyzeType {
    VALUE(0, "V"),
    LAST_VALUE(1, "LV"),
    TIMELIFE(2, "ΔTs"),
    VALUE_DELTA(3, "ΔV"),
    SPEED(4, "S"),
    UNSUPPORTED(-1, "!unsupported!");

    private int    id;
    private String text;

    EAnalyzeType(int l_id, String l_text) {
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
     * Unknown codes fall back to UNSUPPORTED, so fromInt(9) returns UNSUPPORTED and never null.
     */
    public static EAnalyzeType fromInt(int l_id) {
        EAnalyzeType resutl = ids.get(l_id);
        if(null == resutl) resutl = UNSUPPORTED;
        return resutl;
    }

    /**
     * Returns the label, so concatenation shows "ΔV" rather than "VALUE_DELTA". Use name() to get
     * the constant name.
     */
    @Override
    public String toString() {return text;}

    private static final Map<Integer, EAnalyzeType> ids = new HashMap<>();
    static{
        for(EAnalyzeType type : EAnalyzeType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
