package ru.p5277.controller.base.network.local_functions;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class LocalLogout extends Function
{
	public LocalLogout(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	
	@Override
	synchronized public wPacket parse() throws Exception
	{
		// Waits like LocalLogin and always answers OK, whether or not a session was found.
		Thread.sleep(500);
		
		// Пытаемся закрыть сессию, в случае, если она была открыта
		// нет сессии - клиент в любом случае считаем невалидным
		if(null != this.session_id)
		{
			this.root_inst.get_session_manager().close_session(this.session_id);
		}
		
		return new wPacket(EProtocolCode.OK);
	}
}
