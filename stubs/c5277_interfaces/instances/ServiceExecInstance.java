// Stand-in for the c5277_interfaces library: service driver executing actions on order.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

public abstract class ServiceExecInstance extends ServiceInstance{
	public ServiceExecInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	// IN_ORDER: the result comes later through l_ph
	public abstract EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_crs, Integer l_sn, ELang l_lang, ProgressHandler l_ph);
}
