// Stand-in for the c5277_interfaces library: service driver bridging links of the server.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EProcResult;

public abstract class BridgeServiceInstance extends ServiceInstance{
	public BridgeServiceInstance(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	public abstract EProcResult up(String l_master_id);
	public abstract EProcResult down(String l_master_id);
	public abstract EProcResult send(String l_master_id, byte[] l_data);
}
