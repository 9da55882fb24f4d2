// Stand-in for the c5277_interfaces library: callbacks of the core given to a gateway driver.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;

import java.util.HashSet;

public interface GatewayHandler{
	Instance attach(PnPInfo l_info);
	void dettach(GatewayInstance l_parent, Instance l_instance);
	EProcResult event(Instance l_instance, Packet l_packet);
	boolean is_awake_necessary(String l_uid);
	void awake(String l_uid);
	void inquire_request(HashSet<Integer> l_bus_addrs);
	Boolean is_exist(String l_uid, Integer l_device_id, String l_addr);
}
