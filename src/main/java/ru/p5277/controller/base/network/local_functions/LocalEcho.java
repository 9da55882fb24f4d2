/*
 * Replies OK when the base constructor accepted the request's session, and INVALID_SESSION
 * otherwise; it reads nothing else from the body.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalEcho extends Function
{
	public LocalEcho(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	
	@Override
	synchronized public wPacket parse() throws Exception
	{
		if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
		
		return new wPacket(EProtocolCode.OK);
	}
}
