/*
 * Registers the controller by sending the allowed controller type, when one is set, together with
 * an info string. On OK it parses the reply's hexadecimal SERIAL and its KEY into the config
 * through registrate, then sets the communicator ONLINE. Any other code returns false without
 * changing state.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class RegistrateRequest extends Request
{

	public RegistrateRequest(c5277_instance l_root_inst)
	{
		super(l_root_inst,null);
	}

	@Override
	public boolean exec()
	{
		try 
		{
			wObject w_body=new wObject(wDict.BODY);
			// TYPE_ID is left out when no allowed type is set.
			if(null!=root_inst.get_allowed_type()) w_body.add(new wNumber(wDict.TYPE_ID,root_inst.get_allowed_type().get_id()));
			w_body.add(new wString(wDict.INFO,root_inst.get_info()));
			reqv_packet=new wPacket(2,root_inst.get_wc().get_seq_num(),EProtocolCode.CNTR_REGISTRATE,w_body);
			root_inst.log(ELogType.INF,"COMM",toString());
			wPacket resp_packet=root_inst.get_wc().communicate(reqv_packet);
			root_inst.log(ELogType.INF,"COMM",toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));
			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			if(EProtocolCode.OK!=resp_code) return false;
			root_inst.log(ELogType.INF,"COMM",toString()+" parse serial");
			// SERIAL arrives as hex text, so "1A2B" parses to 6699. A malformed string throws
			// NumberFormatException, which is caught below, so nothing is registered and false is
			// returned.
			long serial=Long.parseLong(resp_packet.get_body().get(wDict.SERIAL).getString(),16);
			String key=resp_packet.get_body().get(wDict.KEY).getString();
			root_inst.get_config().registrate(serial,key);
			root_inst.log(ELogType.INF,"COMM",toString()+" serial applied");
			// ONLINE is set only after registrate returns, so a parse or config error leaves the
			// state unchanged.
			root_inst.get_communicator().set_state(EState.ONLINE);
			return true;
		}
		catch(Exception ex)
		{
			root_inst.log(ELogType.ERR,ex);
		}
		return false;

	}
}
