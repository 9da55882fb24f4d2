/*
 * Life-cycle states of a scenario group with numeric codes. There is no code 4, so the sequence
 * goes 0, 1, 2, 3, 5.
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioGroupState implements Comparable<EScenarioGroupState> {
    NEW(0), START_REQUEST(1), STARTED(2), STOP_REQUEST(3), STOPPED(5);

    private int id;

    EScenarioGroupState(int l_id) {
        id = l_id;
    }

    public int get_id() {
        return id;
    }

    /**
     * Has no fallback: fromInt(4) or any other unlisted code returns null.
     */
    public static EScenarioGroupState fromInt(int l_id) {
        return ids.get(l_id);
    }

    private static final Map<Integer, EScenarioGroupState> ids = new HashMap<>();
    static{
        for(EScenarioGroupState type : EScenarioGroupState.values()){
            ids.put(type.get_id(), type);
        }
    }
}
