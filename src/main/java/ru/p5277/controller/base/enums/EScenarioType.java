/*
 * Scenario building blocks, each with its own code and the code of the scenario group it belongs
 * to. The group codes match the group enum: 1 reason, 2 period, 3 inform, 4 control, 5 condition,
 * 6 external factors, 7 trigger. The constants are listed by group rather than by code, so codes
 * are not sequential. fromInt resolves them through a map filled from values().
 */
package ru.p5277.controller.base.enums;

import java.util.HashMap;
import java.util.Map;

public enum EScenarioType implements Comparable<EScenarioType> {
    TIME_REASON(1, 1),
    BUTTON_REASON(3, 1),
    RANDOM_REASON(4, 1),
    CONTROLLER_REASON(15, 1),
    DEVICE_REASON(16, 1),
    EVENT_REASON(19, 1),
    INT_EXEC_REASON(20, 1),
    PHRASE_REASON(21, 1),
    MEASURES_UPDATE_REASON(22, 1),
    START_SCENARIO_GROUP(26, 1),
    STOP_SCENARIO_GROUP(27, 1),
    NO_FACTOR(28, 6),
    BLOCKER_FACTOR(29, 6),
    /**
     * For example, this constant has code 5 and group 2, so fromInt(5) gives a period-group type.
     */
    ALWAYS_PERIOD(5, 2),
    AT_TIME_PERIOD(36, 2),
    SIMPLE_PERIOD(6, 2),
    CRONTAB_PERIOD(7, 2),
    AFTER_PERIOD(30, 2),
    NO_CONDITION(23, 5),
    MEASURES_CONDITION_OR(2, 5),
    MEASURES_CONDITION_AND(14, 5),
    SCRIPT_CONDITION(33, 5),
    NO_TRIGGER(31, 7),
    COMMON_TRIGGER(32, 7),
    NOBODY_INFORM(8, 3),
    ONLY_ME_INFORM(9, 3),
    GROUP_INFORM(10, 3),
    EVERYBODY_INFORM(11, 3),
    SCRIPT_INFORM(34, 3),
    NO_CONTROL(12, 4),
    DEVICES_CONTROL(13, 4),
    SCENARIOS_EXEC_CONTROL(17, 4),
    SCENARIOS_STOP_CONTROL(18, 4),
    SHELL_EXEC_CONTROL(24, 4),
    EXTERNAL_SCENARIO_EXEC(25,4),
    /**
     * Group 0 matches the code of the scenario group enum's UNSUPPORTED constant.
     */
    UNSOPPORTED(0, 0);

    private int id;
    private int group_id;

    EScenarioType(int l_id, int l_group_id) {
        id = l_id;
        group_id = l_group_id;
    }

    public int get_id() {
        return id;
    }

    public int get_group_id() {
        return group_id;
    }

    /**
     * Unknown codes give UNSOPPORTED, never null.
     */
    public static EScenarioType fromInt(int l_id) {
        EScenarioType result = ids.get(l_id);
        if (null == result)
            result = UNSOPPORTED;
        return result;
    }
    /**
     * Codes must stay unique, because a repeated code would make the later constant replace the
     * earlier one in this map.
     */
    private static final Map<Integer, EScenarioType> ids = new HashMap<>();
    static{
        for(EScenarioType type : EScenarioType.values()){
            ids.put(type.get_id(), type);
        }
    }
}
