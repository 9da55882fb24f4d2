/*
 * Holds a set of scenario ids parsed from the parameter and, through its container-based order
 * overload, resolves them into scenario objects. The calendar-based order from the base class is
 * not supported and throws.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * Возвращает набор ссылок на сценарии,
 * заданные в параметрах
 */
public class ScenariosExecControl extends SRControl {
	/**
	 * Set, so repeated ids in the parameter collapse into one entry.
	 */
	private HashSet<Long> scenario_ids = new HashSet<>();
	private Scenario scenario;

	public ScenariosExecControl(
			c5277_instance l_root_inst, 
			Scenario l_scenario, 
			ScenarioParam l_param
	) {
		super(l_root_inst, l_param);
		this.scenario = l_scenario;
		try {
			// An empty value leaves the set empty; "3, 7" gives {3, 7} because each entry is
			// trimmed.
			if (!param.get_value().isEmpty()) {
				String[] scenarios_parts = param.get_value().split(",");
				for (String scenario_part : scenarios_parts) {
					scenario_ids.add(Long.parseLong(scenario_part.trim()));
				}
			}
		} catch (Exception ex) {
			// A non-numeric entry stops parsing; ids parsed before it stay in the set.
			ex.printStackTrace();
		}
	}

	public boolean validate(ScenarioParam l_param) {
		boolean valid = true;
		return valid;
	}

	public HashSet<Scenario> order(
			c5277_instance root_inst, 
			ProjectItemsContainer<Scenario> l_scenarios, 
			StringBuilder l_sb
	) {
		// Ids not found in the container are skipped, so the result can hold fewer scenarios than
		// there are ids.
		HashSet<Scenario> result = new HashSet<>();
		if (!scenario_ids.isEmpty()) {
			for (Long scenario_id : scenario_ids) {
				Scenario scenario = l_scenarios.get(scenario_id);
				if (null != scenario) {
					result.add(scenario);
					if (root_inst.is_scenarios_logging()) {
						// Names are appended only when scenario logging is on.
						l_sb.append(scenario.toString());
						l_sb.append(",");
					}
				}
			}
			if (0 != l_sb.length()) {
				l_sb.deleteCharAt(l_sb.length() - 1);
			}
		}
		return result;
	}

	@Override
	public boolean order(
			c5277_instance l_root_inst, 
			Calendar l_calendar, 
			StringBuilder l_sb
	) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
