// Stand-in for the c5277_interfaces library: base of the controller instance.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;

public abstract class ControllerInstance extends Instance{
	public ControllerInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}
}
