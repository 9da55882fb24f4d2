/*
 * Returns the current data of one location, chosen by the body's ID, to a client with a valid
 * session. A missing or disabled location gives ABSENT; otherwise the reply is OK with the
 * location's data objects in the body.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.pp.w5277c.wprot.wPacket;

public class LocalDataGet extends Function
{
	public LocalDataGet(c5277_instance l_root_inst, wPacket l_request_packet, String l_remote_addr)
	{
		super(l_root_inst, l_request_packet, l_remote_addr);
	}
	
	@Override
	synchronized public wPacket parse() throws Exception
	{
		if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);

		long location_id = this.reqv_packet.get_body().get(wDict.ID).getLong();

		Location location = root_inst.get_config().get_project().get_locations().get(location_id);
		if((null != location)&&(!location.is_disabled()))
		{
			wPacket resp_packet = new wPacket(EProtocolCode.OK);
			resp_packet.get_body().add(location.get_data_wobjs());
			
			return resp_packet;
		}

		return new wPacket(EProtocolCode.ABSENT);
	}
}
