// Stand-in for a service-exec library (run by the server's SERVICE_EXEC order): action "wait" waits
// the milliseconds that each configuration record holds, in id order, and reports its progress.
package standin.services;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.ServiceExecInstance;

import java.util.HashMap;
import java.util.TreeMap;

public class ExecService extends ServiceExecInstance {
	public ExecService(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_crs, Integer l_sn, ELang l_lang, ProgressHandler l_ph) {
		if(!"wait".equals(l_action)) return EProcResult.UNSUPPORTED;
		int done = 0;
		for(ConfigurationRecord cr : new TreeMap<>(l_crs).values()) {
			try {
				Thread.sleep(Long.parseLong(cr.get_value()));
			} catch(Exception ex) {
				return EProcResult.INVALID_DATA;
			}
			l_ph.update(null, ++done * 100 / l_crs.size());
		}
		return EProcResult.OK;
	}
}
