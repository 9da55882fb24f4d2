/*
 * Scenario groups with codes 1 to 7. These codes are the group_id values used by the scenario
 * types.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioGroup implements Comparable<EScenarioGroup> {
    REASON(1), PERIOD(2), INFORM(3), CONTROL(4), CONDITION(5), EXTERNAL_FACTORS(6), TRIGGER(7), UNSUPPORTED(0);

    private int id;

    EScenarioGroup(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }

    /**
     * Code 0 and any unknown code give UNSUPPORTED, never null.
     */
    public static EScenarioGroup fromInt(int l_id) {
        EScenarioGroup result = ids.get(l_id);
        if (null == result)
            result = UNSUPPORTED;
        return result;
    }
    private static final Map<Integer, EScenarioGroup> ids = new HashMap<>();
    static{
        for(EScenarioGroup type : EScenarioGroup.values()){
            ids.put(type.get_id(), type);
        }
    }
}
