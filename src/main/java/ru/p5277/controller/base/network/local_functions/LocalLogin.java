/*
 * Authenticates a client by serial and key hash and needs no existing session. On success it opens
 * a session and returns its id with the list of locations. Every failed check gives the same
 * ACCESS_DENIED reply.
 */
package ru.p5277.controller.base.network.local_functions;

import java.util.Arrays;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogin extends Function
{

	public LocalLogin(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	
	@Override
	synchronized public wPacket parse() throws Exception
	{
		// Every login reply, accepted or refused, is delayed by half a second.
		Thread.sleep(500);

		Long serial = this.reqv_packet.get_body().get(wDict.SERIAL).getLong();
		byte[] key_hash = this.reqv_packet.get_body().get(wDict.HASH).getBytes();
		
		// A request missing either SERIAL or HASH is refused before any comparison.
		if(!((null != serial)&&(null != key_hash))) return new wPacket(EProtocolCode.ACCESS_DENIED);
		
		if(!((null != this.root_inst.get_config().get_serial()) &&
		    (this.root_inst.get_config().get_serial().longValue() == serial.longValue())))
		{
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		
		// Arrays.equals compares the content byte by byte. key_hash is non-null here, so a null
		// stored hash never matches.
		if(!Arrays.equals(this.root_inst.get_config().get_hash(), key_hash))
		{
			return new wPacket(EProtocolCode.ACCESS_DENIED);
		}
		
		wPacket resp_packet = new wPacket(EProtocolCode.OK);
		// A session is created only after all three checks pass.
		resp_packet.get_body().add(new wNumber(wDict.SESSION_ID, this.root_inst.get_session_manager().create_session()));
		
		wArray w_locations = new wArray(wDict.LOCATIONS);
		
		Project project = this.root_inst.get_config().get_project();
		// Without a project the LOCATIONS array is still sent, empty.
		if(null != project)
		{
			// Добавляем серийник
			for(Location location : project.get_locations().values())
			{
				wObject w_location = location.get_wobjs();
				w_location.add(new wNumber(wDict.SERIAL, this.root_inst.get_config().get_serial()));

				w_locations.add(w_location);
			}
		}
		
		resp_packet.get_body().add(w_locations);
		
		return resp_packet;
	}
}
