// Stand-in for a gateway driver plug-in (GATEWAY_LIBRARY 0x77770001) on a UDP_IP interface: reaches the children of a
// standin.devices.StandinDevice by bus address through the interfaces it hands out (get_next_iface: requests
// prefixed "@<BUS_ADDR> "), and reads the gateway's queued pushes ("<child uid> NAME=value;...") on its own copy of
// a UDP_IP: a known child's data goes to GatewayHandler.event, an unknown child is reported by GatewayHandler.attach.
package standin.drivers;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandinGateway extends GatewayInstance {
	private final AtomicBoolean receiving = new AtomicBoolean();

	public StandinGateway(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public void receiver_init() {
		try {
			Interface own = iface.create_instance();
			if(null == own || receiving.getAndSet(true)) return;
			Link.listen(own, receiving, l_push -> {
				String[] parts = l_push.split(" ", 2);
				Instance child = handler.attach(new PnPInfo(parts[0], uid, false, 0x7777, 1, "standin " + parts[0], "1.0", "1", null, new HashMap<>(), new HashMap<>()));
				if(null != child) handler.event(child, new Packet(parts[1].getBytes(StandardCharsets.UTF_8)));
			});
		} catch(Exception ex) {
			log(ex);
		}
	}

	@Override
	public void disable() {receiving.set(false);}

	@Override
	public Interface get_next_iface(Integer l_owner_iface_num, EInterfaceType l_type, Integer l_iface_num, HashMap<Integer, String> l_params) {
		return new Interface(l_type, l_params, 1000) {
			private final byte[] prefix = ("@" + l_params.get(EParamType.BUS_ADDR.get_id()) + " ").getBytes(StandardCharsets.UTF_8);

			public EProcResult connect(HashMap<Integer, String> l_p) {return EProcResult.OK;}

			public EProcResult disconnect() {return EProcResult.OK;}

			// each exchange on its own copy of the gateway's interface: orders and polls of a child run in different threads
			public Packet communicate(Packet l_request, int l_expected_size, long l_timeout, boolean l_silent) {
				byte[] data = new byte[prefix.length + l_request.get_length()];
				System.arraycopy(prefix, 0, data, 0, prefix.length);
				System.arraycopy(l_request.get_data(), 0, data, prefix.length, l_request.get_length());
				try {
					Interface link = iface.create_instance();
					link.connect(null);
					Packet result = link.communicate(new Packet(data), l_expected_size, l_timeout, l_silent);
					link.disconnect();
					return result;
				} catch(Exception ex) {
					return new Packet(EProcResult.FAULT);
				}
			}
		};
	}
}
