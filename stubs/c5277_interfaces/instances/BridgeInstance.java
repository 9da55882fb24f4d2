// Stand-in for the c5277_interfaces library: device driver carrying raw data packets.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;

public abstract class BridgeInstance extends DeviceInstance{
	public BridgeInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public abstract void tx_add(byte[] l_data);
	public abstract byte[] rx_pull();
}
