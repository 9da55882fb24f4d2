/*
 * Holds the controller's set of scenario groups with a timestamp; a negative timestamp marks a
 * copy changed on the controller itself. apply merges this block, as the incoming one, into the
 * live block and passes each added, changed or removed group to the scenario dispatcher. disable
 * asks every group to stop, and the next apply turns the block back on. The reset methods go over
 * copies of the groups and scenarios so that the containers may change during the loop.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.controls.DevicesControl;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class ScenariosBlock {
	private c5277_instance root_inst;
	private long timestamp = 0;
	private ProjectItemsContainer<ScenarioGroup> scenario_groups;
	private boolean enabled = false;

	public ScenariosBlock(c5277_instance l_root_inst) {
		root_inst = l_root_inst;
		scenario_groups = new ProjectItemsContainer<>(l_root_inst);
	}

	/**
	 * Without a TIMESTAMP the block is empty with timestamp 0, yet it is still marked enabled.
	 */
	public ScenariosBlock(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		root_inst = l_root_inst;
		if(l_wobj.contains(wDict.TIMESTAMP)) {
			timestamp = l_wobj.get(wDict.TIMESTAMP).getLong();
			scenario_groups = ScenarioGroup.parse(l_root_inst, l_wobj);
		} else {
			scenario_groups = new ProjectItemsContainer<>(l_root_inst);
		}
		enabled = true;
	}

	/**
	 * Returns true when at least one group was replaced, added or removed. Groups judged equal
	 * keep the live instance, which takes any new name or location through ScenarioGroup.equals.
	 */
	public boolean apply(ScenariosBlock l_actual_scenarios_block) throws Exception {
		boolean modified = false;
		for(ScenarioGroup new_scenario_group : scenario_groups.values()) {
			ScenarioGroup actual_scenario_group = l_actual_scenarios_block.get_scenario_groups().get(new_scenario_group.get_id());
			if(!new_scenario_group.equals(actual_scenario_group)) {
				l_actual_scenarios_block.get_scenario_groups().put(new_scenario_group.get_id(), new_scenario_group);
				// A disabled incoming group is passed as null, so the dispatcher only takes down
				// the old one.
				root_inst.get_scenario_dispatcher().add_groups(new_scenario_group.is_disabled() ? null : new_scenario_group, actual_scenario_group);
				modified = true;
			} else if(l_actual_scenarios_block.is_disabled() && !actual_scenario_group.is_disabled()) {
				root_inst.get_scenario_dispatcher().add_groups(actual_scenario_group, null);
			}
		}
		// Loops over a copy because groups missing from the incoming block are removed from the
		// live container inside the loop.
		for(ScenarioGroup actual_scenario_group : new LinkedList<ScenarioGroup>(l_actual_scenarios_block.get_scenario_groups().values())) {
			ScenarioGroup new_scenario_group = scenario_groups.get(actual_scenario_group.get_id());
			if(null == new_scenario_group) {
				root_inst.get_scenario_dispatcher().add_groups(null, actual_scenario_group);
				l_actual_scenarios_block.get_scenario_groups().remove(actual_scenario_group.get_id());
				modified = true;
			}
		}
		l_actual_scenarios_block.timestamp = timestamp;
		l_actual_scenarios_block.enabled = true;
		return modified;
	}

	public void reset() {
		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values())) {
			for(Scenario scenario : scenario_group.get_scenarios_copy()) {
				scenario.reset();
			}
		}
	}

	public void reset_triggers_by_control_device(long l_device_id) {
		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values())) {
			for(Scenario scenario : scenario_group.get_scenarios_copy()) {
				boolean contains = false;
				// Resets a scenario once any of its CONTROL rules is a DevicesControl that names
				// the device; the break ends only the rule loop.
				for(ScenarioRule rule : scenario.get_rules_by_group(EScenarioGroup.CONTROL)) {
					if(rule instanceof DevicesControl) {
						if(((DevicesControl)rule).device_contains(l_device_id)) {
							contains |= true;
							break;
						}
					}
				}
				if(contains) {
					scenario.reset();
				}
			}
		}
	}

	public boolean equals(ScenariosBlock l_old_obj) throws Exception {
		boolean equal = true;
		if(null != l_old_obj) {
			equal &= scenario_groups.equals(l_old_obj.get_scenario_groups());
		} else {
			equal = false;
		}
		return equal;
	}

	public wObject get_wobjs() throws Exception {
		wObject result = new wObject(wDict.SCB);
		result.add(new wNumber(wDict.TIMESTAMP, timestamp));
		wArray jscenario_groups = new wArray(wDict.SCENARIO_GROUPS);
		for(ScenarioGroup scenario_group : new LinkedList<ScenarioGroup>(scenario_groups.values())) {
			jscenario_groups.add(scenario_group.get_wobjs());
		}
		result.add(jscenario_groups);
		return result;
	}

	/**
	 * Refuses while the group still holds scenarios; a successful removal marks the block locally
	 * changed and saves the config.
	 */
	public boolean remove_group(ScenarioGroup l_sg) throws Exception {
		if(!l_sg.get_scenarios().isEmpty()) {
			return false;
		}
		scenario_groups.remove(l_sg.get_id());
		locally_modified();
		return true;
	}

	public void locally_modified() throws Exception {
		// The current time is stored negated, for example 1700 becomes -1700, and toString prints
		// the absolute value followed by "[locally modified]".
		timestamp = root_inst.get_current_time() * -1;
		root_inst.get_config().save();
	}

	public long get_timestamp() {
		return timestamp;
	}

	public void set_timestamp(long l_timestamp) {
		// Only raises the value, so any positive timestamp replaces a negative local one: -1700 is
		// less than 500, so it becomes 500.
		if(timestamp < l_timestamp) {
			timestamp = l_timestamp;
		}
	}

	public ProjectItemsContainer<ScenarioGroup> get_scenario_groups() {
		return scenario_groups;
	}

	/**
	 * Each group gets STOP_REQUEST before the dispatcher is forced, so the dispatcher sees the
	 * requests when it runs.
	 */
	public void disable() {
		for(ScenarioGroup scenario_group : scenario_groups.values()) {
			scenario_group.set_state(EScenarioGroupState.STOP_REQUEST);
		}
		root_inst.get_scenario_dispatcher().force();
		enabled = false;
	}

	public boolean is_disabled() {
		return !enabled;
	}

	@Override public String toString() {
		return getClass().getSimpleName() + " " + Utils.Timestamp2Str(Math.abs(timestamp)) + (timestamp < 0 ? " [locally modified]" : "") + ", items:" + Integer.toString(scenario_groups.size());
	}
}
