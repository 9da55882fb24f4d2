/*
 * Builds an order from the request body and executes it, for a client with a valid session. A null
 * order is not an error and still gives OK. Exceptions from building or running the order are
 * logged here and reported as FAULT instead of reaching LocalFunctionManager.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wPacket;

public class LocalOrder extends Function
{
	public LocalOrder(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception
	{
		if(null == this.session_id) return new wPacket(EProtocolCode.INVALID_SESSION);

		wPacket result = new wPacket(EProtocolCode.OK);
		
		try
		{
			Order order = Order.get_order(this.root_inst, this.reqv_packet.get_body());
			if(null != order)
			{
				this.root_inst.log("Executing " + order.toString());
				order.exec();
			}
		}
		catch(Exception ex)
		{
			this.root_inst.log(ELogType.ERR, ex);
			
			result = new wPacket(EProtocolCode.FAULT);
		}

		return result;
	}

}
