/*
 * Base for scenario triggers. The static get factory picks the subclass from the parameter type,
 * and subclasses answer is_allowed for each sample. reset is an empty hook that stateful
 * subclasses override.
 */
package ru.p5277.controller.base.local.scenarios.triggers;

import java.text.ParseException;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRTrigger extends ScenarioRule {

    public SRTrigger(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);
    }
    
    public void reset() {        
    }
    
    public static SRTrigger get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException {
        switch(l_sp.get_type()) {
            // NO_TRIGGER yields null, so callers must handle a missing trigger. Any other
            // unhandled type throws UnsupportedOperationException.
            case NO_TRIGGER : return null;
            case COMMON_TRIGGER : return new CommonTrigger(l_root_inst, l_sp);
            default : throw new UnsupportedOperationException();
        }
    }

    /**
     * Returns a Boolean, so a subclass can report "no change" with null besides true and false.
     */
    abstract public Boolean is_allowed(long l_timestamp, Boolean l_need_execute);
}
