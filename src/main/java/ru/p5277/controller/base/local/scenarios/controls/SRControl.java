/*
 * Base of the control rules. Its factory picks the control subclass from the parameter type, and
 * subclasses implement order to act when a scenario fires.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

/**
 * Базовый класс для ветви управления сценарием
 */
public abstract class SRControl extends ScenarioRule {

	public SRControl(
			c5277_instance l_root_inst, 
			ScenarioParam l_param
	) {
		super(l_root_inst, l_param);
	}

	public static SRControl get(
			c5277_instance root_inst, 
			Scenario l_scenario, 
			ScenarioParam l_sp
	) {
		// Callers must handle null for NO_CONTROL; any type not listed throws
		// UnsupportedOperationException.
		switch (l_sp.get_type()) {
			case NO_CONTROL:
				return null;
			case DEVICES_CONTROL:
				return new DevicesControl(root_inst, l_scenario, l_sp);
			case SCENARIOS_EXEC_CONTROL:
				return new ScenariosExecControl(root_inst, l_scenario, l_sp);
			case SCENARIOS_STOP_CONTROL:
				return new ScenariosStopControl(root_inst, l_scenario, l_sp);
			case SHELL_EXEC_CONTROL:
				return new ShellExecControl(root_inst, l_scenario, l_sp);
			case EXTERNAL_SCENARIO_EXEC:
				return new ExternalScenarioExecControl(root_inst, l_scenario, l_sp);
			default:
				throw new UnsupportedOperationException();
		}
	}

	/**
	 * Controls keep no per-run state to clear, so reset does nothing.
	 */
	@Override
	public void reset() {
	}

	/**
	 * Carries out the control at the given moment, appends a text summary to l_sb, and returns
	 * whether anything was done.
	 */
	public abstract boolean order(
			c5277_instance root_inst, 
			Calendar l_calendar, 
			StringBuilder l_sb
	);
}
