// Stand-in for the c5277_interfaces library: device driver that pushes packets itself (handler.event(this, packet)).
package c5277_interfaces.instances;

import c5277_interfaces.DeviceHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class DeviceEvInstance extends DeviceInstance{
	protected DeviceHandler handler;

	public DeviceEvInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public void receiver_init(DeviceHandler l_handler) {handler = l_handler;}

	public abstract EProcResult event(Packet l_packet, HashMap<Integer, Object> l_measures);
}
