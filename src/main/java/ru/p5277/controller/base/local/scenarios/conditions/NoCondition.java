/*
 * A condition that always holds: validation and state checks return true, and reset has nothing to
 * clear.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class NoCondition extends SRCondition {

    public NoCondition(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);
    }

    public boolean validate(ScenarioParam l_param) {
        return true;
    }

    @Override
    public boolean check_state(long l_timestamp, StringBuilder l_log_sb) {
        return true;
    }

    @Override
    public void reset() {
    }
}
