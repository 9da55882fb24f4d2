// Stand-in for a device driver plug-in with extra scan (DEVICE_LIBRARY 0x77770002): polls and commands a
// standin.devices.StandinDevice like StandinDriver, and touch() asks the device whether it has news (TOUCH).
package standin.drivers;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceESInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public class StandinESDriver extends DeviceESInstance {
	private Link link;

	public StandinESDriver(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public EProcResult init(Instance l_parent, Interface l_iface, HashMap<Integer, String> l_params) {
		super.init(l_parent, l_iface, l_params);
		link = new Link(l_iface, uid);
		return EProcResult.OK;
	}

	@Override
	public EProcResult connect(HashMap<Integer, String> l_params) {return link.connect();}

	@Override
	public EProcResult disconnect() {return link.disconnect();}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {return Link.measures(link.ask("POLL"), l_measures);}

	@Override
	public EProcResult exec(ECommandType l_type, int l_channel_num, byte[] l_param) {return link.exec(l_type, l_channel_num, l_param);}

	@Override
	public boolean touch() {return "1".equals(link.ask("TOUCH"));}
}
