/*
 * Runs one request end to end: it picks a handler and calls parse. An unsupported code becomes
 * UNSUPPORTED, and any exception from construction or parsing becomes FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalFunctionManager
{
	public static wPacket exec(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		wPacket resp_packet = null;
		
		try
		{
			Function function = Function.get(l_root_inst, l_reqv_packet, l_remote_addr);
			if(null != function) resp_packet = function.parse();
			else resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			resp_packet = new wPacket(EProtocolCode.FAULT);
		}
		// Copies the request's sequence number into the reply so the client can pair them. A null
		// reply is returned as null.
		if(null != resp_packet) resp_packet.set_sn(l_reqv_packet.get_sn());

		return resp_packet;
	}
}
