/*
 * Records a command that a device reported to the controller, copying type, source, channel,
 * parameter, timestamp and overflow flag from a CommandEvent and taking a fresh negative id from
 * the shared counter. Serialising adds the overflow flag. A second flag, set by sceanrio_done,
 * marks that a scenario has finished with the command.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.events.CommandEvent;

import java.io.UnsupportedEncodingException;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

//Command from Device to Controller

public class CommandByDevice extends Command {
	private boolean			is_overflow=false;
	private boolean			scenario_done=false;
	
	public CommandByDevice(c5277_instance l_root_inst,long l_device_id,CommandEvent l_event,Boolean l_result) {
		super(l_root_inst);
		id=id_counter.getAndDecrement();
		type=l_event.get_command_type();
		source=l_event.get_source();
		device_id=l_device_id;
		channel_num=l_event.get_channel_num();
		param=l_event.get_param();
		timestamp=l_event.get_timestamp();
		is_overflow=l_event.is_overflow();
		// Supplied by the caller and may be null, leaving the command pending.
		result=l_result;
		
		l_root_inst.log(ELogType.DBG,"CommandByDevice:"+this.toString());
	}

	public boolean is_scenario_done() {
		return scenario_done;
	}

	/**
	 * One-way: nothing here resets the flag to false.
	 */
	public void sceanrio_done() {
		scenario_done=true;
	}
	
	@Override
	public wObject get_wobjs() throws UnsupportedEncodingException {
		wObject result=super.get_wobjs();
		result.add(new wNumber(wDict.IS_OVERFLOW,is_overflow));
		return result;
	}
}
