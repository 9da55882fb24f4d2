// Stand-in for the c5277_interfaces library: base of the events a driver returns from inquire().
package c5277_interfaces.events;

public abstract class Event{
	protected final long timestamp;

	protected Event(long l_timestamp) {timestamp = l_timestamp;}

	public long get_timestamp() {return timestamp;}
}
