/*
 * Sends an echo for the current session and applies what the server sends back. When the
 * communicator is ONLINE and a project is loaded, the body also carries the project and scenarios
 * timestamps, and a Data object is appended to it. That Data is marked informed only after an OK
 * reply. An OK reply can correct the clock delta, switch the controller's external logging and
 * change the log level, and it then sets the communicator ONLINE. INVALID_SESSION closes the
 * session; DELETED disables the communicator.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.Data;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class EchoRequest extends Request
{
	/**
	 * Null when the echo is sent while not ONLINE or without a project; otherwise it holds the
	 * Data appended to this request's body.
	 */
	private Data data;
	
	public EchoRequest(c5277_instance l_root_inst,Session l_session)
	{
		super(l_root_inst,l_session);
	}
	

	@Override
	public boolean exec()
	{
		try
		{
			Config config=root_inst.get_config();
			wObject w_body=new wObject(wDict.BODY);
			w_body.add(new wNumber(wDict.SESSION_ID,session.get_id()));
			Project project=config.get_project();
			if(EState.ONLINE==root_inst.get_communicator().get_state() && null!=project)
			{
				{
					Long timestamp=project.get_timestamp();
					if(null!=timestamp) w_body.add(new wNumber(wDict.PROJECT_TIMESTAMP,timestamp)); 
				}
				{
					// When there is no scenarios block, no SCENARIOS_TIMESTAMP is sent.
					Long timestamp=null==config.get_scenarios_block()?null:config.get_scenarios_block().get_timestamp();
					if(null!=timestamp) w_body.add(new wNumber(wDict.SCENARIOS_TIMESTAMP,timestamp));
				}
				// A fresh Data is built for each echo and written into the same body; set_informed
				// is called only after an OK reply, so a failed echo leaves it uninformed.
				data=new Data(root_inst);
				data.append(w_body);
			}
			else data=null;
			root_inst.log(ELogType.INF,"COMM",toString());
			long timestamp=System.currentTimeMillis();
			reqv_packet=new wPacket(2,root_inst.get_wc().get_seq_num(),EProtocolCode.CNTR_ECHO,w_body);
			wPacket resp_packet=root_inst.get_wc().communicate(reqv_packet);
			// Round-trip time of the exchange, used below to estimate the server clock when the
			// reply arrives.
			long communicate_time=System.currentTimeMillis()-timestamp;
			root_inst.log(ELogType.INF,"COMM",toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));
			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();
				if(body.contains(wDict.TIME))
				{
					long local_time=System.currentTimeMillis();
					// The server is assumed to stamp TIME halfway through the round trip. For TIME
					// 10000 and a 200 ms round trip, server_time is 10100; if local time is then
					// 10050, the delta becomes +50.
					long server_time=body.get(wDict.TIME).getLong()+communicate_time/2;
					root_inst.set_time_delta(server_time-local_time);
				}
				if(body.contains(wDict.LOGGING))
				{
					Controller controller=null==project?null:project.get_controller();
					if(null!=controller)
					{
						boolean logging=body.get(wDict.LOGGING).getBoolean();
						// The flag is logged and applied only when it differs from the current
						// one, so repeated echoes don't repeat the log line.
						if(controller.is_loging()!=logging)
						{
							root_inst.log("External logging changed to "+logging);
							controller.set_logging(logging);
						}
						// LOG_LEVEL is considered only when LOGGING is also present and a
						// controller exists.
						if(body.contains(wDict.LOG_LEVEL))
						{
							ELogLevel old_ell=root_inst.get_log().get_level();
							ELogLevel new_ell=ELogLevel.fromInt(body.get(wDict.LOG_LEVEL).getInteger());
							if(old_ell!=new_ell)
							{
								root_inst.log(ELogType.WRN,"Log level: "+new_ell);
								root_inst.get_log().set_level(new_ell);
							}
						}
					}
				}
				if(null!=data) data.set_informed();
				// An OK echo sets ONLINE whatever state the communicator was in before.
				root_inst.get_communicator().set_state(EState.ONLINE);
				return true;
			}
			if(EProtocolCode.INVALID_SESSION.get_id()==resp_packet.get_code())
			{
				session.close();
				return false;
			}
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
