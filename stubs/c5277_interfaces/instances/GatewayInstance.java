// Stand-in for the c5277_interfaces library: base of a gateway driver.
package c5277_interfaces.instances;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class GatewayInstance extends Instance{
	protected Instance parent;
	protected GatewayHandler handler;
	protected Interface iface;
	protected HashMap<Integer, String> params;

	public GatewayInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public EProcResult init(Instance l_parent, GatewayHandler l_handler, Interface l_iface, HashMap<Integer, String> l_params) {
		parent = l_parent;
		handler = l_handler;
		iface = l_iface;
		params = l_params;
		if(null != l_params) uid = l_params.get(EParamType.UID.get_id());
		return EProcResult.OK;
	}

	public void receiver_init() {}

	// interface through which a child device or gateway is reached
	public abstract Interface get_next_iface(Integer l_owner_iface_num, EInterfaceType l_type, Integer l_iface_num, HashMap<Integer, String> l_params);

	public EProcResult event(GatewayHandler l_handler, Packet l_packet) {return EProcResult.UNSUPPORTED;}
}
