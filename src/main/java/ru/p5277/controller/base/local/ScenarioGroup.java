/*
 * Holds one scenario group built from a wObject: its location id, name, disabled flag and a
 * container of the scenarios parsed beneath it. get_wobj turns it back into a wObject, with or
 * without the scenarios. The equals overload decides whether an incoming group differs from the
 * stored one. Alongside this sits a runtime state that starts as NEW and logs every change.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioGroup extends ProjectItem<ScenarioGroup> {
	private long location_id;
	private String name;
	private boolean disabled;
	private ProjectItemsContainer<Scenario> scenarios;
	private EScenarioGroupState state = EScenarioGroupState.NEW;

	public ScenarioGroup(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, null, l_wobj);
		location_id = l_wobj.get(wDict.LOCATION_ID).getLong();
		name = l_wobj.get(wDict.NAME).getString();
		disabled = l_wobj.get(wDict.DISABLED).getBoolean();
		scenarios = Scenario.parse(l_root_inst, l_wobj, this);
	}

	/**
	 * Builds a container keyed by item id, so a later group with the same id replaces an earlier
	 * one.
	 */
	public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		ProjectItemsContainer<ScenarioGroup> result = new ProjectItemsContainer<>(l_root_inst);
		for(wObject w_item : l_wobj.get(wDict.SCENARIO_GROUPS).getItems()) {
			ScenarioGroup item = new ScenarioGroup(l_root_inst, w_item);
			result.put(item.get_id(), item);
		}
		return result;
	}

	@Override public wObject get_wobjs() throws Exception {
		return get_wobj(true);
	}

	/**
	 * With l_full false only the group's own fields are written and the scenarios are left out.
	 */
	public wObject get_wobj(boolean l_full) throws Exception {
		wObject result = new wObject();
		result.add(new wNumber(wDict.ID, id));
		result.add(new wNumber(wDict.LOCATION_ID, location_id));
		result.add(new wString(wDict.NAME, name));
		result.add(new wNumber(wDict.DISABLED, disabled));
		if(l_full) {
			wArray w_scenarios = new wArray(wDict.SCENARIOS);
			for(Scenario scenario : scenarios.values()) {
				w_scenarios.add(scenario.get_wobjs());
			}
			result.add(w_scenarios);
		}
		return result;
	}

	/**
	 * Only the disabled flag and the scenarios decide equality. When the groups match, this
	 * group's name and location are copied onto the old object. So a rename or a move alone is not
	 * a change, but it still reaches the instance that is kept.
	 */
	@Override public boolean equals(ProjectItem l_old) throws Exception {
		boolean equal = true;
		ScenarioGroup sg = (ScenarioGroup)l_old;
		if(null != sg) {
			equal &= disabled == sg.is_disabled();
			equal &= scenarios.equals(sg.get_scenarios());
		} else {
			equal = false;
		}
		if(equal) {
			sg.set_name(name);
			sg.set_location_id(location_id);
		}
		return equal;
	}

	public void set_name(String l_name) {
		name = l_name;
	}

	public void set_location_id(long l_location_id) {
		location_id = l_location_id;
	}

	public boolean is_disabled() {
		return disabled;
	}

	public ProjectItemsContainer<Scenario> get_scenarios() {
		return scenarios;
	}

	public long get_location_id() {
		return location_id;
	}

	public EScenarioGroupState get_state() {
		return state;
	}

	/**
	 * The log entry is built from the old state before it is replaced, so it shows both sides of
	 * the change.
	 */
	public void set_state(EScenarioGroupState l_state) {
		root_inst.log(ELogType.DBG, toString(), "Change state: " + state.toString() + "->" + l_state.toString());
		state = l_state;
	}

	/**
	 * Returns a fresh list so callers can loop over the scenarios while the container itself
	 * changes.
	 */
	public LinkedList<Scenario> get_scenarios_copy() {
		return new LinkedList<>(scenarios.values());
	}

	@Override public String toString() {
		return getClass().getSimpleName() + " " + name;
	}
}
