/*
 * Ends the current session by building a CNTR_LOGOUT packet with the session id. It closes the
 * session locally before sending, then returns true whatever code the server answers. Only an
 * exception gives false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LogoutRequest extends Request
{

	public LogoutRequest(c5277_instance l_root_inst, Session l_session)
	{
		super(l_root_inst, l_session);
	}

	@Override
	public boolean exec()
	{
		try
		{
			wObject w_body=new wObject(wDict.BODY);
			w_body.add(new wNumber(wDict.SESSION_ID,session.get_id()));
			reqv_packet=new wPacket(2,root_inst.get_wc().get_seq_num(),EProtocolCode.CNTR_LOGOUT,w_body);
			// Closing before the exchange means the session is already closed even if communicate
			// throws.
			session.close();
			root_inst.log(ELogType.INF,"COMM",toString());
			wPacket resp_packet=root_inst.get_wc().communicate(reqv_packet);
			// resp_code is not updated here, so get_resp_code stays SENSELESS for this request.
			root_inst.log(ELogType.INF,"COMM",toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));
			return true;
		}
		catch (Exception ex)
		{
			root_inst.log(ELogType.ERR,ex);
		}
		return false;
	}

}
