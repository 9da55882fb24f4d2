/*
 * Lists every location of the project, each tagged with the controller serial, for a client with a
 * valid session. Current data is attached only to the location whose id matches the body's ID.
 */
package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLocationSelect extends Function
{
	public LocalLocationSelect(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	
	@Override
	synchronized public wPacket parse() throws Exception
	{
		if(null == this.session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
		
		long location_id = this.reqv_packet.get_body().get(wDict.ID).getLong();
		wPacket resp_packet = new wPacket(EProtocolCode.OK);
		wArray w_locations = new wArray(wDict.LOCATIONS);

		// Идем по всем локациям
		for(Location location : root_inst.get_config().get_project().get_locations().values())
		{
			// Disabled locations are listed too; nothing is filtered here.
			wObject w_location = location.get_wobjs();
			
			w_location.add(new wNumber(wDict.SERIAL, this.root_inst.get_config().get_serial()));
			
			// Если это запрошенная локация
			if(location.get_id() == location_id)
			{
				// If no location matches, the list is still returned with OK and no location
				// carries data.
				w_location.add(location.get_data_wobjs());
			}
			
			w_locations.add(w_location);
		}

		resp_packet.get_body().add(w_locations);
		
		return resp_packet;
	}

}
