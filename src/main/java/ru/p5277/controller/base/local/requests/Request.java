/*
 * Base for one request/response exchange with the server. Subclasses build reqv_packet, send it in
 * exec and record the reply code, which is read afterwards through get_resp_code.
 */
package ru.p5277.controller.base.local.requests;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Request
{
	protected c5277_instance root_inst;
	protected Session session;
	protected wPacket reqv_packet;
	protected EProtocolCode resp_code;
	
	
	public Request(c5277_instance l_root_inst,Session l_session)
	{
		// SENSELESS stays in place when exec fails before a reply arrives or never records one.
		resp_code=EProtocolCode.SENSELESS;
		session=l_session;
		root_inst=l_root_inst;
	}

	public abstract boolean exec();
	
	public EProtocolCode get_resp_code() { return resp_code; }
	
	@Override
	public String toString()
	{
		// Yields the subclass name, for example "EchoRequest", which the subclasses use as their
		// log text.
		return getClass().getSimpleName();
	}
}
