// Stand-in for the c5277_interfaces library: plug-and-play record of a device or gateway found by a driver.
package c5277_interfaces;

import java.util.HashMap;

public class PnPInfo{
	private final String uid;
	private final String gateway_uid;
	private final boolean gateway;
	private final int vendor_id;
	private final int type_id;
	private final String name;
	private final String fw_version;
	private final String pcb_version;
	private final Integer pref_iface_type_id;
	private final HashMap<Integer, String> params;
	private final HashMap<Integer, String> iface_params;

	public PnPInfo(	String l_uid, String l_gateway_uid, boolean l_gateway, int l_vendor_id, int l_type_id, String l_name,
					String l_fw_version, String l_pcb_version, Integer l_pref_iface_type_id,
					HashMap<Integer, String> l_params, HashMap<Integer, String> l_iface_params) {
		uid = l_uid;
		gateway_uid = l_gateway_uid;
		gateway = l_gateway;
		vendor_id = l_vendor_id;
		type_id = l_type_id;
		name = l_name;
		fw_version = l_fw_version;
		pcb_version = l_pcb_version;
		pref_iface_type_id = l_pref_iface_type_id;
		params = l_params;
		iface_params = l_iface_params;
	}

	public String get_uid() {return uid;}
	public String get_gateway_uid() {return gateway_uid;}
	public boolean is_gateway() {return gateway;}
	public int get_vendor_id() {return vendor_id;}
	public int get_type_id() {return type_id;}
	public String get_name() {return name;}
	public String get_fw_version() {return fw_version;}
	public String get_pcb_version() {return pcb_version;}
	public Integer get_pref_iface_type_id() {return pref_iface_type_id;}
	public HashMap<Integer, String> get_params() {return params;}
	public HashMap<Integer, String> get_iface_params() {return iface_params;}
}
