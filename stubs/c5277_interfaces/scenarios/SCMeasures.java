// Stand-in for the c5277_interfaces library: measures of one device handed to an inform script.
package c5277_interfaces.scenarios;

import c5277_interfaces.enums.EMeasureType;

import java.util.Map;

public class SCMeasures{
	public static class Measure{
		private final Object old_value;
		private final Object value;

		public Measure(Object l_old_value, Object l_value) {old_value = l_old_value; value = l_value;}

		public Object get_old_value() {return old_value;}
		public Object get_value() {return value;}
	}

	private final long device_id;
	private final long timestamp;
	// by measure type, then by subtype
	private final Map<EMeasureType, Map<Integer, Measure>> measures;

	public SCMeasures(long l_device_id, long l_timestamp, Map<EMeasureType, Map<Integer, Measure>> l_measures) {
		device_id = l_device_id;
		timestamp = l_timestamp;
		measures = l_measures;
	}

	public long get_device_id() {return device_id;}
	public long get_timestamp() {return timestamp;}
	public Map<EMeasureType, Map<Integer, Measure>> get_measures() {return measures;}
}
