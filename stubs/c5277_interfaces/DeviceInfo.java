// Stand-in for the c5277_interfaces library: device information filled by a driver's info().
package c5277_interfaces;

public class DeviceInfo{
	private String uid;
	private String bus_addr;
	private String fw_version;
	private String lib_version;
	private String pcb_version;
	private String bldr_version;
	private long uptime;
	private boolean bldr_mode;
	private boolean gateway;

	public void set(String l_uid, String l_bus_addr, String l_fw_version, String l_lib_version, String l_pcb_version,
					String l_bldr_version, long l_uptime, boolean l_bldr_mode, boolean l_gateway) {
		uid = l_uid;
		bus_addr = l_bus_addr;
		fw_version = l_fw_version;
		lib_version = l_lib_version;
		pcb_version = l_pcb_version;
		bldr_version = l_bldr_version;
		uptime = l_uptime;
		bldr_mode = l_bldr_mode;
		gateway = l_gateway;
	}

	public String get_uid() {return uid;}
	public String get_bus_addr() {return bus_addr;}
	public String get_fw_version() {return fw_version;}
	public String get_lib_version() {return lib_version;}
	public String get_pcb_version() {return pcb_version;}
	public String get_bldr_version() {return bldr_version;}
	public long get_uptime() {return uptime;}
	public boolean is_bldr_mode() {return bldr_mode;}
	public boolean is_gateway() {return gateway;}
}
