/*
 * Answers discovery without any session check. It reports the controller serial, type, client
 * port, comment, start time and version. With no project, or no controller in it, the type
 * defaults to RELEASED and the comment to empty.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LocalDiscovery extends Function
{
	public LocalDiscovery(c5277_instance l_root_inst, wPacket l_request_packet, String l_remote_addr)
	{
		super(l_root_inst, l_request_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception
	{
		// Without a serial the handler returns null. LocalFunctionManager then returns null as
		// well, with no sequence number set.
		if(null == this.root_inst.get_config().get_serial()) return null;
		
		EControllerType type = EControllerType.RELEASED;
		String comment = "";
		
		if((null != this.root_inst.get_config().get_project())&&
				(null != this.root_inst.get_config().get_project().get_controller()))
		{
			type = this.root_inst.get_config().get_project().get_controller().get_type();
			comment = this.root_inst.get_config().get_project().get_controller().get_comment();
		}
		
		wPacket resp_packet = new wPacket(EProtocolCode.OK);
		resp_packet.get_body().add(new wNumber(wDict.SERIAL, this.root_inst.get_config().get_serial()));
		resp_packet.get_body().add(new wNumber(wDict.TYPE_ID, type.get_id()));
		resp_packet.get_body().add(new wNumber(wDict.PORT, c5277_instance.CLIENT_PORT));
		resp_packet.get_body().add(new wString(wDict.COMMENT, comment));
		resp_packet.get_body().add(new wNumber(wDict.START, this.root_inst.get_start_timestamp()));
		resp_packet.get_body().add(new wString(wDict.VERSION, c5277_instance.VERSION));
		
		// KEY is added only for RELEASED, which includes the default case when there is no project
		// or controller.
		if(EControllerType.RELEASED == type)
		{
			resp_packet.get_body().add(new wString(wDict.KEY, this.root_inst.get_config().get_key()));
		}
		
		return resp_packet;
	}
}
