// Stand-in for the c5277_interfaces library: measures the device recorded at an event.
package c5277_interfaces.events;

import java.util.HashMap;

public class EventEvent extends Event{
	private final boolean overflow;
	private final HashMap<Integer, Object> measures;

	public EventEvent(long l_timestamp, boolean l_overflow, HashMap<Integer, Object> l_measures) {
		super(l_timestamp);
		overflow = l_overflow;
		measures = l_measures;
	}

	public boolean is_overflow() {return overflow;}
	public HashMap<Integer, Object> get_measures() {return measures;}
}
