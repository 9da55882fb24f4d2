/*
 * Parses a comma-separated list of scenario ids and, when order is given the project's scenarios,
 * tells every inform rule of each listed scenario that the scenario was stopped. The
 * calendar-based order from the base class is not supported and throws.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.ProjectItemsContainer;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;

/**
 * Для каждого id вызывает процедуру принудительного завершения исполнения сценария
 * сигналом от управляющего правила сценария исполнения
 */
public class ScenariosStopControl extends SRControl {
	private HashSet<Long> scenario_ids = new HashSet<>();
	private Scenario scenario;

	public ScenariosStopControl(
			c5277_instance l_root_inst, 
			Scenario l_scenario, 
			ScenarioParam l_param
	) {
		super(l_root_inst, l_param);
		this.scenario = l_scenario;
		try {
			// Blank entries are skipped, so "4,,9" gives {4, 9}; a non-numeric entry stops
			// parsing, keeping ids read before it, and the error is logged with this scenario.
			String[] scenarios_parts = param.get_value().split(",");
			for (String scenario_part : scenarios_parts) {
				if (!scenario_part.trim().isEmpty()) {
					scenario_ids.add(Long.valueOf(scenario_part.trim()));
				}
			}
		} catch (Exception ex) {
			l_root_inst.log(ELogType.ERR, "scenario:" + l_scenario.toString(), ex);
		}
	}

	public boolean validate(ScenarioParam l_param) {
		boolean valid = true;
		return valid;
	}

	public void order(
			c5277_instance root_inst, 
			ProjectItemsContainer<Scenario> l_scenarios, 
			StringBuilder l_sb
	) {
		if (!scenario_ids.isEmpty()) {
			for (Long scenario_id : scenario_ids) {
				// Ids missing from the container are skipped silently.
				Scenario scenario = l_scenarios.get(scenario_id);
				if (null != scenario) {
					if (root_inst.is_scenarios_logging()) {
						l_sb.append(scenario.toString());
						l_sb.append(",");
					}
					// Every rule in the INFORM group is cast to SRInform, so that group must hold
					// only SRInform rules or a ClassCastException ends the loop.
					for (ScenarioRule inform : scenario.get_rules_by_group(EScenarioGroup.INFORM)) {
						((SRInform) inform).inform_stop(scenario);
					}
				}
			}
			// Removes the final comma left by the loop.
			if (0 != l_sb.length()) {
				l_sb.deleteCharAt(l_sb.length() - 1);
			}
		}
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
