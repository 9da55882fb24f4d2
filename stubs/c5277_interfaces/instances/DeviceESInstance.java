// Stand-in for the c5277_interfaces library: device driver checked by the extra scan.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;

public abstract class DeviceESInstance extends DeviceInstance{
	public DeviceESInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	// true: the device has news, poll it now
	public abstract boolean touch();
}
