/*
 * Logs the controller in without a prior session, sending the process start timestamp, the
 * configured serial and hash, and the software version. An OK reply supplies the new session id,
 * which the communicator turns into a session. It may also carry a server time used to set the
 * clock delta, after which the state becomes ONLINE. DELETED sets DISABLED and still returns true;
 * any other code, or an exception, gives false.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class LoginRequest extends Request
{
	public LoginRequest(c5277_instance l_root_inst)
	{
		// No session exists before login, so session is null in this class.
		super(l_root_inst,null);
	}

	@Override
	public boolean exec()
	{
		try
		{
			Config config=root_inst.get_config();
			wObject w_body=new wObject(wDict.BODY);
			w_body.add(new wNumber(wDict.START,root_inst.get_start_timestamp()));
			w_body.add(new wNumber(wDict.SERIAL,config.get_serial()));
			w_body.add(new wBytes(wDict.HASH,config.get_hash()));
			w_body.add(new wString(wDict.VERSION,c5277_instance.VERSION));
			root_inst.log(ELogType.INF,"COMM",toString());
			long timestamp=System.currentTimeMillis();
			reqv_packet=new wPacket(2,root_inst.get_wc().get_seq_num(),EProtocolCode.CNTR_LOGIN,w_body);
			wPacket resp_packet=root_inst.get_wc().communicate(reqv_packet);			
			long communicate_time=System.currentTimeMillis()-timestamp;
			root_inst.log(ELogType.INF,"COMM",toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));
			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();
				root_inst.get_communicator().create_session(body.get(wDict.SESSION_ID).getLong());
				if(body.contains(wDict.TIME))
				{
					long local_time=System.currentTimeMillis();
					// This uses the same half-round-trip estimate: TIME 5000 with a 300 ms round
					// trip gives server_time 5150.
					long server_time=body.get(wDict.TIME).getLong()+communicate_time/2;
					root_inst.set_time_delta(server_time-local_time);
				}
				root_inst.get_communicator().set_state(EState.ONLINE);
				return true;
			}
			// There is no INVALID_SESSION branch here, since no session id is sent.
			if(EProtocolCode.DELETED.get_id()==resp_packet.get_code())
			{
				root_inst.get_communicator().set_state(EState.DISABLED);
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			root_inst.log(ELogType.ERR,ex);
		}
		return false;
	}
}
