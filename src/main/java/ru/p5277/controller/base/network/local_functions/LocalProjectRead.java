/*
 * Returns the current project, serialized with get_wobjs(false, false), to a client with a valid
 * session. Any exception, including one from a null project, is logged and the reply becomes
 * FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectRead extends Function
{
	public LocalProjectRead(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception
	{
		if(null == this.session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
		
		wPacket resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
		
		try
		{
			resp_packet = new wPacket(EProtocolCode.OK);
			resp_packet.get_body().add(this.root_inst.get_config().get_project().get_wobjs(false, false));
		}
		catch(Exception ex)
		{
			this.root_inst.log(ELogType.ERR, ex);
			
			resp_packet = new wPacket(EProtocolCode.FAULT);
		}

		return resp_packet;
	}

}
