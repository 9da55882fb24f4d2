// Stand-in for the c5277_interfaces library: base of an inform script, built with (LogHandler, long).
package c5277_interfaces.scenarios;

import c5277_interfaces.LogHandler;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.LinkedList;
import java.util.Map;

public abstract class ScenarioInstance{
	protected final LogHandler log_handler;
	protected long time_delta;
	protected Map<String, SCUser> users;
	protected Map<String, SCPlace> places;
	protected Map<Long, SCDevice> devices;

	public ScenarioInstance(LogHandler l_log_handler, long l_time_delta) {
		log_handler = l_log_handler;
		time_delta = l_time_delta;
	}

	// the location: users by login, places by name, devices by id; given before the first exec and again after a reset
	public void init(Map<String, SCUser> l_users, Map<String, SCPlace> l_places, Map<Long, SCDevice> l_devices) {
		users = l_users;
		places = l_places;
		devices = l_devices;
	}

	// measures by device id; add messages to send and return true
	public abstract boolean exec(Map<Long, SCMeasures> l_measures, LinkedList<Message> l_messages) throws Exception;
}
