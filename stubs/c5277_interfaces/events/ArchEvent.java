// Stand-in for the c5277_interfaces library: archived measures read from the device.
package c5277_interfaces.events;

import java.util.HashMap;

public class ArchEvent extends Event{
	private final boolean overflow;
	private final HashMap<Integer, Object> measures;

	public ArchEvent(long l_timestamp, boolean l_overflow, HashMap<Integer, Object> l_measures) {
		super(l_timestamp);
		overflow = l_overflow;
		measures = l_measures;
	}

	public boolean is_overflow() {return overflow;}
	public HashMap<Integer, Object> get_measures() {return measures;}
}
