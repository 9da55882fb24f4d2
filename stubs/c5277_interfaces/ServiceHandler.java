// Stand-in for the c5277_interfaces library: callbacks of the core given to a service driver.
package c5277_interfaces;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashSet;
import java.util.LinkedList;

public interface ServiceHandler extends GatewayHandler{
	void attach(LinkedList<PnPInfo> l_infos);
	void iface_detector_attach(EInterfaceType l_type, InterfaceDetectHandler l_handler);
	void iface_detector_dettach(EInterfaceType l_type, InterfaceDetectHandler l_handler);
	Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway);
	LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id);

	default void dettach(GatewayInstance l_parent, Instance l_instance, Integer l_order_sn) {}
	@Override default EProcResult event(Instance l_instance, Packet l_packet) {return EProcResult.REJECTED;}
	@Override default boolean is_awake_necessary(String l_uid) {return false;}
	@Override default void awake(String l_uid) {}
	@Override default Instance attach(PnPInfo l_info) {return null;}
	@Override default void dettach(GatewayInstance l_parent, Instance l_instance) {}
	@Override default void inquire_request(HashSet<Integer> l_bus_addrs) {}
	@Override default Boolean is_exist(String l_uid, Integer l_device_id, String l_addr) {return null;}
}
