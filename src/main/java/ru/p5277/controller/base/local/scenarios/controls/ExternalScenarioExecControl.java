/*
 * Sends a scenario event to the communicator when the control fires, tagging it with this
 * scenario's id and the parameter's id.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.orders.ScenarioEvent;

/**
 * Отправляет событие сценария через коммуникатор
 */
public class ExternalScenarioExecControl extends SRControl {
	private Scenario scenario;

	public ExternalScenarioExecControl(
			c5277_instance l_root_inst,
			Scenario l_scenario, ScenarioParam l_param) {
		super(l_root_inst,  l_param);
		this.scenario = l_scenario;
	}

	/**
	 * Accepts any parameter.
	 */
	public boolean validate(ScenarioParam l_param) {
		boolean valid = true;
		return valid;
	}

	@Override
	public boolean order(
			c5277_instance l_root_inst,
			Calendar l_calendar,
			StringBuilder l_sb
	) {
		// The event is queued first and force is called after, so the new order is already in the
		// queue when sending is pushed.
		root_inst.get_communicator().add_order(
				new ScenarioEvent(
						l_root_inst,
						scenario.get_id(),
						param.get_id()
				)
		);
		root_inst.get_communicator().force();
		l_sb.append(scenario.toString());
		// Always reports success; the summary is the scenario text.
		return true;
	}
}
