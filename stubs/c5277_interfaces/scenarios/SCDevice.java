// Stand-in for the c5277_interfaces library: a device as seen by an inform script.
package c5277_interfaces.scenarios;

import c5277_interfaces.enums.EParamType;

import java.util.Map;

public class SCDevice{
	private final long id;
	private final String uid;
	private final long type_id;
	private final Long place_id;
	private final String name;
	private final Map<EParamType, String> params;

	public SCDevice(long l_id, String l_uid, long l_type_id, Long l_place_id, String l_name, Map<EParamType, String> l_params) {
		id = l_id;
		uid = l_uid;
		type_id = l_type_id;
		place_id = l_place_id;
		name = l_name;
		params = l_params;
	}

	public long get_id() {return id;}
	public String get_uid() {return uid;}
	public long get_type_id() {return type_id;}
	public Long get_place_id() {return place_id;}
	public String get_name() {return name;}
	public Map<EParamType, String> get_params() {return params;}
}
