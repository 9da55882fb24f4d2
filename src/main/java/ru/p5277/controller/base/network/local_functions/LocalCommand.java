/*
 * Queues a client command on a device in a location, or cancels one, for a client with a valid
 * session. The device must exist in the given location and be enabled, or the reply is ABSENT. The
 * device with vendor id 0 and device id 1 is handled apart: cancels for it are dropped, and its
 * EXECUTE commands go to the scenario dispatcher instead of the device queue.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wPacket;

public class LocalCommand extends Function
{
	public LocalCommand(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception
	{
		wPacket resp_packet = null;
		
		if(null == session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
		
		// All five fields are read before any lookup. A null from getLong or getInteger makes the
		// unboxing into a primitive throw, which LocalFunctionManager turns into FAULT.
		long   location_id = reqv_packet.get_body().get(wDict.LOCATION_ID).getLong();
		ECommandType ect = ECommandType.fromInt(reqv_packet.get_body().get(wDict.TYPE_ID).getInteger());
		long   device_id = reqv_packet.get_body().get(wDict.DEVICE_ID).getLong();
		int    channel_num = reqv_packet.get_body().get(wDict.NUM).getInteger();
		// PARAM arrives as a hex string and is decoded to raw bytes.
		byte[] param = Utils.parseHexBinary(reqv_packet.get_body().get(wDict.PARAM).getString());
		
		Location location = root_inst.get_config().get_project().get_locations().get(location_id);
		if(null != location)
		{
			Device                   device = location.get_devices().get(device_id);
			
			if((null != device)&&(device.get_enabled()))
			{
				if(ECommandType.CANCEL == ect)
				{
					// Ignore pseudo-device
					if(!((0 == device.get_vendor_id())&&(1 == device.get_device_id())))
					{
						device.get_commands_container().cancel(channel_num);
					}
				}
				else
				{
					// Marked as coming from a client and stamped with the current wall-clock time.
					Command command = new Command(root_inst, ECommandSource.CLIENT, ect, device_id, channel_num, param, System.currentTimeMillis());
					
					if((0 == device.get_vendor_id())&&(1 == device.get_device_id())&&
					    (ECommandType.EXECUTE == command.get_type()))
					{
						// Pseudo-device execution
						root_inst.get_scenario_dispatcher().add_command(command);
					}
					else
					{
						// Any non-EXECUTE type aimed at the pseudo-device also takes this branch;
						// after queuing, the device is asked for an inquiry.
						device.add_command(command);
						device.inquiry_request(false);
					}
				}
			   resp_packet = new wPacket(EProtocolCode.OK);
			}
			else resp_packet = new wPacket(EProtocolCode.ABSENT);
		}
		else resp_packet = new wPacket(EProtocolCode.ABSENT);
		
		return resp_packet;
	}

}
