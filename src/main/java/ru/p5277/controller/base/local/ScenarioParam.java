/*
 * Holds one parameter of a scenario: a numeric type id, the type enum looked up from that id, and
 * a string value. parse builds them from the PARAMS array of a scenario's wObject into a container
 * keyed by id. get_wobjs writes back the raw type id rather than the enum.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ScenarioParam extends ProjectItem<ScenarioParam> {
	private Scenario scenario;
	private int type_id;
	private EScenarioType type;
	private String value;

	public ScenarioParam(c5277_instance l_root_inst, Scenario l_scenario, wObject l_wobj) {
		super(l_root_inst, null, l_wobj);
		scenario = l_scenario;
		type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
		type = EScenarioType.fromInt(type_id);
		value = l_wobj.get(wDict.VALUE).getString();
	}

	public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, Scenario l_scenario) throws Exception {
		ProjectItemsContainer<ScenarioParam> result = new ProjectItemsContainer<>(l_root_inst);
		for(wObject w_item : l_wobj.get(wDict.PARAMS).getItems()) {
			ScenarioParam item = new ScenarioParam(l_root_inst, l_scenario, w_item);
			result.put(item.get_id(), item);
		}
		return result;
	}

	@Override public wObject get_wobjs() throws Exception {
		wObject result = new wObject();
		result.add(new wNumber(wDict.ID, id));
		result.add(new wNumber(wDict.TYPE_ID, type_id));
		result.add(new wString(wDict.VALUE, value));
		return result;
	}

	/**
	 * Compares the type enum and the value, with null equal only to null. The id and the owning
	 * scenario are not compared.
	 */
	@Override public boolean equals(ProjectItem l_old) throws Exception {
		boolean equal = true;
		ScenarioParam sp = (ScenarioParam)l_old;
		if(null != l_old) {
			equal &= type == sp.get_type();
			equal &= null == this.value && null == sp.get_value() || null != this.value && null != sp.get_value() && this.value.equals(sp.get_value());
		} else {
			equal = false;
		}
		return equal;
	}

	public EScenarioType get_type() {
		return type;
	}

	public String get_value() {
		return value;
	}

	@Override public String toString() {
		// A null or empty value prints as nothing after the colon, for example "X[4]:".
		return type.toString() + "[" + Integer.toString(type_id) + "]:" + (null != value && !value.isEmpty() ? value : "");
	}
}
