/*
 * Base of scenario conditions. The static get maps a parameter's type to an implementation: no
 * condition, or measures with AND/OR. For any other type it logs and returns null, so callers must
 * handle null. get_wobjs writes only the parameter id.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public abstract class SRCondition extends ScenarioRule {
    public SRCondition(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);
    }

    /**
     * The scenario is passed on only to measure conditions; for the others it is used only in the
     * log message.
     */
    public static SRCondition get(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_sp) {
        switch(l_sp.get_type()) {
            case NO_CONDITION:
                return new NoCondition(l_root_inst, l_sp);
            case MEASURES_CONDITION_OR:
            case MEASURES_CONDITION_AND:
                return new MeasureCondition(l_root_inst, l_scenario, l_sp);
            default:
                l_root_inst.log("Unsupported condition type:" + l_sp.toString() + ", scenario:" + l_scenario.toString());
                return null;
        }
    }

    public abstract boolean check_state(long l_timestamp, StringBuilder l_log_sb);

    @Override
    public String toString() {
        return param.toString();
    }

    public wObject get_wobjs(long l_exec_timestamp) throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(ru.p5277.common.wDict.ID, param.get_id()));
        return result;
    }

}
