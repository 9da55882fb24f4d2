/*
 * Maps user-interface device modes to the ids 1 to 5 and back. The static block fills the lookup
 * table from values(). fromInt returns SCENARIOS for any id that is not in the table, so
 * fromInt(0) and fromInt(9) both give SCENARIOS.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EUIDeviceMode {
    LOCKED(1),
    TRIGGERS(2),
    MANUAL(3),
    REMOTE(4),
    SCENARIOS(5);

    private static final Map<Integer, EUIDeviceMode> ids = new HashMap<>();

    static {
        for (EUIDeviceMode type : values()) {
            ids.put(type.get_id(), type);
        }
    }

    private int id;

    EUIDeviceMode(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }

    public static EUIDeviceMode fromInt(int l_id) {
        EUIDeviceMode resutl = ids.get(l_id);
        if (null == resutl) {
            resutl = SCENARIOS;
        }
        return resutl;
    }

}
