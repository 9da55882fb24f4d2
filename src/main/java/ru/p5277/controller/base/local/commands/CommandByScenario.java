/*
 * Describes a command that a scenario sends to a device. Its source is always SCENARIO, and its
 * timestamp is the instance's current time at construction. Serialising adds the scenario's id,
 * and toString appends the scenario's name.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.io.UnsupportedEncodingException;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

//Command to Device from Controller

public class CommandByScenario extends Command {
	private Scenario 		scenario;

	public CommandByScenario(c5277_instance l_root_inst,ECommandType l_type,long l_device_id,int l_channel_num,byte[] l_param,Scenario l_scenario) {
		// Uses the constructor that assigns a fresh negative id.
		super(l_root_inst, ECommandSource.SCENARIO, l_type, l_device_id, l_channel_num, l_param, l_root_inst.get_current_time());
		scenario=l_scenario;
	}
	
	@Override
	public wObject get_wobjs() throws UnsupportedEncodingException {
		wObject result=super.get_wobjs();
		// Needs a non-null scenario, since it is dereferenced here and in toString.
		result.add(new wNumber(wDict.SCENARIO_ID,scenario.get_id()));
		return result;
	}

	@Override
	public String toString() {
		return super.toString()+", sceanrio:"+scenario.get_name();
	}
}
