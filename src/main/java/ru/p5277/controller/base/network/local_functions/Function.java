/*
 * Turns an incoming protocol packet into a request handler and holds the state every handler
 * shares. The static get maps the packet's protocol code to one concrete subclass, and the caller
 * then calls parse on it to build the reply packet. The constructor runs for every handler. It
 * extracts the client IP and checks any session id in the body, so subclasses only need to test
 * session_id for null to reject requests without a valid session.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function
{
	// Интерфейс экземпляра базового класса
	protected c5277_instance   root_inst    = null;

	// Пакет запроса
	protected wPacket          reqv_packet  = null;

	// Адрес удаленного клиента
	protected String           remote_addr  = null;
	protected String           ip_addr      = "";
	
	/**
	 * Non-null only when the request carried a session id that the session manager accepted in the
	 * constructor.
	 */
	protected Long             session_id   = null;

	/**
	 * Creates a fresh handler for each request. For any code without a case it logs the code and
	 * returns null, which LocalFunctionManager answers with UNSUPPORTED.
	 */
	public static Function get(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		switch(EProtocolCode.fromId(l_reqv_packet.get_code()))
		{
			case CNTR_ORDER:
				return new LocalOrder(l_root_inst, l_reqv_packet, l_remote_addr);
			case PROJECT_READ:
				return new LocalProjectRead(l_root_inst, l_reqv_packet, l_remote_addr);
			case PROJECT_APPLY:
				return new LocalProjectApply(l_root_inst, l_reqv_packet, l_remote_addr);
			case SCENARIO_GROUP_HEADERS:
				return new LocalScenarioGroupHeaders(l_root_inst, l_reqv_packet, l_remote_addr);
			case SCENARIO_GROUP_GET:
				return new LocalScenarioGroupGet(l_root_inst, l_reqv_packet, l_remote_addr);
			case SCENARIO_GROUP_DELETE:
				return new LocalScenarioGroupDel(l_root_inst, l_reqv_packet, l_remote_addr);
			case SCENARIO_GROUP_APPLY:
				return new LocalScenarioGroupApply(l_root_inst, l_reqv_packet, l_remote_addr);
			case CNTR_DISCOVERY:
				return new LocalDiscovery(l_root_inst, l_reqv_packet, l_remote_addr);
			case LOGIN:
				return new LocalLogin(l_root_inst, l_reqv_packet, l_remote_addr);
			case LOGOUT:
				return new LocalLogout(l_root_inst, l_reqv_packet, l_remote_addr);
			case LOCATION_SELECT:
				return new LocalLocationSelect(l_root_inst, l_reqv_packet, l_remote_addr);
			case CNTR_DATA_GET:
				return new LocalDataGet(l_root_inst, l_reqv_packet, l_remote_addr);
			case COMMAND:
				return new LocalCommand(l_root_inst, l_reqv_packet, l_remote_addr);
			case DEVICE_RENAME:
				return new LocalDeviceRename(l_root_inst, l_reqv_packet, l_remote_addr);
			case DEVICE_REPLACE:
				return new LocalDeviceReplace(l_root_inst, l_reqv_packet, l_remote_addr);
			case ECHO:
				return new LocalEcho(l_root_inst, l_reqv_packet, l_remote_addr);
			default:
				// Masking keeps the low 16 bits so the code is logged as unsigned; for example, an
				// int value of -2 is printed as 65534.
				l_root_inst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(l_reqv_packet.get_code() & 0xFFFF));
		}
		return null;
	}

	public abstract wPacket parse() throws Exception;

	public Function(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		root_inst = l_root_inst;
		reqv_packet = l_reqv_packet;
		remote_addr = l_remote_addr;
		if(!remote_addr.isEmpty()) ip_addr = remote_addr.substring(1).split(":")[0];

		if(l_reqv_packet.get_body().contains(wDict.SESSION_ID))
		{
			Long tmp = l_reqv_packet.get_body().get(wDict.SESSION_ID).getLong();
			// The id is kept only if alive_update returns true. Otherwise session_id stays null
			// and session-guarded handlers reply INVALID_SESSION.
			if((null != tmp)&&(root_inst.get_session_manager().alive_update(tmp))) session_id = tmp;
		}
	}

}
