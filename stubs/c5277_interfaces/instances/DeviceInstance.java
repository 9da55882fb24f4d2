// Stand-in for the c5277_interfaces library: base of a device driver.
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class DeviceInstance extends Instance{
	protected Instance parent;
	protected Interface iface;
	protected HashMap<Integer, String> params;

	public DeviceInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	// l_parent: the controller or the parent gateway instance; l_iface may be null
	public EProcResult init(Instance l_parent, Interface l_iface, HashMap<Integer, String> l_params) {
		parent = l_parent;
		iface = l_iface;
		params = l_params;
		if(null != l_params) uid = l_params.get(EParamType.UID.get_id());
		return EProcResult.OK;
	}

	public abstract EProcResult connect(HashMap<Integer, String> l_params);
	public abstract EProcResult disconnect();
	public void shutdown() {}
	public Interface get_iface() {return iface;}
	public EProcResult discovery(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return EProcResult.UNSUPPORTED;}
}
