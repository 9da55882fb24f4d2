// Stand-in for a plug-and-play service library: watches the UDP interfaces the controller detects, asks through
// them for a gateway at its IP_ADDR:NET_PORT parameters (INFO, answered by standin.devices.StandinDevice), claims the
// interface for the gateway's uid if the stand-in gateway driver loads, and reports a gateway that no running
// gateway instance serves yet as plug-and-play.
package standin.services;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

public class PnPService extends ServiceInstance implements InterfaceDetectHandler {
	private static final int GW_VENDOR = 0x7777, GW_DEVICE = 1;

	public PnPService(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public EProcResult init(HashMap<Integer, String> l_params, ServiceHandler l_handler) {
		super.init(l_params, l_handler);
		handler.iface_detector_attach(EInterfaceType.UDP_IP, this);
		return EProcResult.OK;
	}

	@Override
	public String found(Interface l_iface) {
		if(EProcResult.OK != l_iface.connect(params)) return null;
		Packet reply = l_iface.communicate(new Packet("INFO\n".getBytes(StandardCharsets.UTF_8)), 4096, 1000, true);
		l_iface.disconnect();
		if(EProcResult.OK != reply.get_result() && EProcResult.PARTIAL != reply.get_result()) return null;
		HashMap<String, String> info = new HashMap<>();
		for(String item : new String(reply.get_data(), StandardCharsets.UTF_8).trim().split(";")) info.put(item.split("=")[0], item.split("=")[1]);
		Instance driver = handler.load_instance(GW_VENDOR, GW_DEVICE, true);
		if(null == driver) {
			log(ELogType.ERR, "no driver for gateway " + info.get("UID"));
			return null;
		}
		driver.disable();
		for(GatewayInstance gi : handler.get_gateways(GW_VENDOR)) {
			if(info.get("UID").equals(gi.get_uid())) return gi.get_uid();
		}
		LinkedList<PnPInfo> infos = new LinkedList<>();
		infos.add(new PnPInfo(info.get("UID"), null, true, GW_VENDOR, GW_DEVICE, "standin gateway", info.get("FW"), info.get("PCB"), l_iface.get_type().get_id(), null, params));
		handler.attach(infos);
		return info.get("UID");
	}

	@Override
	public void lost(Interface l_iface) {}

	@Override
	public void disable() {
		handler.iface_detector_dettach(EInterfaceType.UDP_IP, this);
	}
}
