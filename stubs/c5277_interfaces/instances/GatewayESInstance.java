// Stand-in for the c5277_interfaces library: gateway driver that enables the extra scan per interface type.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EInterfaceType;

public abstract class GatewayESInstance extends GatewayInstance{
	public GatewayESInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public abstract boolean get_exstrascan_enabled(EInterfaceType l_type);
}
