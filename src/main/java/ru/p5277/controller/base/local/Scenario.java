/*
 * Models one scenario of a scenario group: its flags, labels and typed parameters are loaded from
 * a wObject, and each parameter becomes a rule through the factory for its type's group. Rules are
 * reached through get_rules_by_group and reset, while update_dms keeps the previous and current
 * device measure maps.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.factors.SExternalFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.triggers.SRTrigger;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Scenario extends ProjectItem<Scenario> {

    private ScenarioGroup scenario_group;
    private boolean disabled;
    private String name;
    private String comment;
    private ProjectItemsContainer<ScenarioParam> params;
    /**
     * Rules keyed by the id of the parameter they came from; built only in the constructor.
     */
    private HashMap<Long, ScenarioRule> rules = new HashMap<>();
    /**
     * Both measure maps stay null until update_dms is called.
     */
    private HashMap<Long, DeviceMeasures> old_dms = null;
    private HashMap<Long, DeviceMeasures> dms = null;

    public Scenario(c5277_instance l_root_inst, ScenarioGroup l_scenario_group, wObject l_wobj) throws Exception {
        // No parent project is passed, so get_project returns null for a scenario.
        super(l_root_inst, null, l_wobj);

        scenario_group = l_scenario_group;

        // DISABLED, NAME and COMMENT are read without contains checks, so the source has to carry
        // them.
        disabled = l_wobj.get(wDict.DISABLED).getBoolean();
        name = l_wobj.get(wDict.NAME).getString();
        comment = l_wobj.get(wDict.COMMENT).getString();
        params = ScenarioParam.parse(l_root_inst, l_wobj, this);

        // The seven group tests are independent ifs; a factory returning null leaves the parameter
        // without a rule, and since rules are keyed by parameter id a later match for the same
        // parameter would replace an earlier one.
        for (ScenarioParam param : params.values()) {
            if (EScenarioGroup.REASON.get_id() == param.get_type().get_group_id()) {
                SRReason reason = SRReason.get(l_root_inst, this, param);
                if (null != reason) {
                    rules.put(param.get_id(), reason);
                }
            }
            if (EScenarioGroup.EXTERNAL_FACTORS.get_id() == param.get_type().get_group_id()) {
                SExternalFactor external_factor = SExternalFactor.get(l_root_inst, param);
                if (null != external_factor) {
                    rules.put(param.get_id(), external_factor);
                }
            }
            if (EScenarioGroup.PERIOD.get_id() == param.get_type().get_group_id()) {
                SRPeriod period = SRPeriod.get(l_root_inst, param);
                if (null != period) {
                    rules.put(param.get_id(), period);
                }
            }
            if (EScenarioGroup.CONDITION.get_id() == param.get_type().get_group_id()) {
                SRCondition condition = SRCondition.get(l_root_inst, this, param);
                if (null != condition) {
                    rules.put(param.get_id(), condition);
                }
            }
            if (EScenarioGroup.TRIGGER.get_id() == param.get_type().get_group_id()) {
                SRTrigger trigger = SRTrigger.get(l_root_inst, param);
                if (null != trigger) {
                    rules.put(param.get_id(), trigger);
                }
            }
            if (EScenarioGroup.INFORM.get_id() == param.get_type().get_group_id()) {
                SRInform inform = SRInform.get(l_root_inst, param);
                if (null != inform) {
                    rules.put(param.get_id(), inform);
                }
            }
            if (EScenarioGroup.CONTROL.get_id() == param.get_type().get_group_id()) {
                SRControl control = SRControl.get(l_root_inst, this, param);
                if (null != control) {
                    rules.put(param.get_id(), control);
                }
            }
        }
    }

    /**
     * Expects a SCENARIOS array; scenarios sharing an id overwrite each other, so the last one is
     * kept.
     */
    public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, ScenarioGroup l_scenario_group) throws Exception {
        ProjectItemsContainer<Scenario> result = new ProjectItemsContainer<>(l_root_inst);
        for (wObject w_item : l_wobj.get(wDict.SCENARIOS).getItems()) {
            Scenario item = new Scenario(l_root_inst, l_scenario_group, w_item);
            result.put(item.get_id(), item);
        }
        return result;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        result.add(new wNumber(wDict.DISABLED, disabled));
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        wArray w_params = new wArray(wDict.PARAMS);
        for (ScenarioParam sceanrio_param : params.values()) {
            w_params.add(sceanrio_param.get_wobjs());
        }
        result.add(w_params);
        return result;
    }

    public ProjectItemsContainer<ScenarioParam> get_params() {
        return params;
    }

    /**
     * Returns the first parameter of that type in HashMap iteration order, or null when none
     * matches.
     */
    public ScenarioParam get_param_by_type(EScenarioType l_type) {
        ScenarioParam result = null;

        for (ScenarioParam param : params.values()) {
            if (param.get_type().get_id() == l_type.get_id()) {
                result = param;
                break;
            }
        }
        return result;
    }

    /**
     * Maps type id to value; with two parameters of one type only one value survives.
     */
    public HashMap<Integer, String> get_params_map() {
        HashMap<Integer, String> result = new HashMap<>();
        for (ScenarioParam param : params.values()) {
            result.put(param.get_type().get_id(), param.get_value());
        }
        return result;
    }

    public String get_name() {
        return name;
    }

    public String get_comment() {
        return comment;
    }

    /**
     * Filters by the group of each rule's parameter type.
     */
    public LinkedList<ScenarioRule> get_rules_by_group(EScenarioGroup l_group) {
        LinkedList<ScenarioRule> result = new LinkedList<ScenarioRule>();
        for (ScenarioRule rule : rules.values()) {
            if (l_group.get_id() == rule.get_param().get_type().get_group_id()) {
                result.add(rule);
            }
        }
        return result;
    }

    public void reset() {
        root_inst.log(ELogType.INF, toString(), "Сброс триггеров");
        // Iterates a copy of the rule collection.
        for (ScenarioRule sr : new LinkedList<ScenarioRule>(rules.values())) {
            sr.reset();
        }
    }

    public boolean is_disabled() {
        return disabled;
    }

    public void set_disabled(boolean l_disabled) {
        disabled = l_disabled;
    }

    public void set_name(String l_name) {
        name = l_name;
    }

    public void set_comment(String l_comment) {
        comment = l_comment;
    }

    @Override
    public String toString() {
        // Example: id 5, name Night and an empty comment give [5]Night; comment Garage gives
        // [5]Night(Garage).
        return "[" + Long.toString(id) + "]" + name + (comment.isEmpty() ? "" : "(" + comment + ")");
    }

    @Override
    public boolean equals(ProjectItem l_old) throws Exception {
        boolean equal = true;
        Scenario scenario = (Scenario) l_old;
        if (null != scenario) {
            equal &= disabled == scenario.is_disabled();
            equal &= params.equals(scenario.get_params());
        } else {
            equal = false;
        }
        if (equal) {
            scenario.set_name(name);
            scenario.set_comment(comment);
        }
        return equal;
    }

    public ScenarioGroup get_scenario_group() {
        return scenario_group;
    }

    /**
     * Shifts the current map to old_dms: after update_dms(A) then update_dms(B), get_old_dms
     * returns A and get_dms returns B; after only the first call old_dms is null.
     */
    public void update_dms(HashMap<Long, DeviceMeasures> l_dms) {
        old_dms = dms;
        dms = l_dms;
    }

    public HashMap<Long, DeviceMeasures> get_old_dms() {
        return old_dms;
    }

    public HashMap<Long, DeviceMeasures> get_dms() {
        return dms;
    }
}
