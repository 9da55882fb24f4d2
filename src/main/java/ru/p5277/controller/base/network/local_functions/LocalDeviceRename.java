/*
 * Sets a device's name and comment. The device is looked up by ID across the whole project rather
 * than within one location. All three fields are required: if any is null the reply is
 * INVALID_PARAMS, an unknown device gives ABSENT, and empty strings are accepted as given.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDeviceRename extends Function
{

	public LocalDeviceRename(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	synchronized public wPacket parse() throws Exception
	{
		if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);

		Long device_id = reqv_packet.get_body().get(wDict.ID).getLong();
		String name = reqv_packet.get_body().get(wDict.NAME).getString();
		String comment = reqv_packet.get_body().get(wDict.COMMENT).getString();
		
		if((null == device_id)||(null == name)||(null == comment)) return new wPacket(EProtocolCode.INVALID_PARAMS);

		Device device = root_inst.get_config().get_project().get_device(device_id);
		if(null == device) return new wPacket(EProtocolCode.ABSENT);
		
		// Both setters run only after every check has passed, so a rejected request changes
		// nothing.
		device.set_name(name);
		device.set_comment(comment);
		
		return new wPacket(EProtocolCode.OK);
	}

}
