// Stand-in for the c5277_interfaces library: the device (re)started at a time.
package c5277_interfaces.events;

public class StartEvent extends Event{
	public StartEvent(long l_timestamp) {super(l_timestamp);}
}
