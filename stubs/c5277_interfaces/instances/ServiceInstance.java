// Stand-in for the c5277_interfaces library: base of a service driver.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceInstance extends Instance{
	protected HashMap<Integer, String> params;
	protected ServiceHandler handler;

	public ServiceInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public EProcResult init(HashMap<Integer, String> l_params, ServiceHandler l_handler) {
		params = l_params;
		handler = l_handler;
		return EProcResult.OK;
	}
}
