// Stand-in for a user's inform script (an INFORM_SCRIPT library): sends one message naming each measure whose value changed.
package standin.scripts;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.scenarios.SCMeasures;
import c5277_interfaces.scenarios.ScenarioInstance;
import c5277_interfaces.scenarios.info.messages.Message;

import java.util.LinkedList;
import java.util.Map;

public class MeasuresScript extends ScenarioInstance {
	public MeasuresScript(LogHandler l_log_handler, long l_time_delta) {
		super(l_log_handler, l_time_delta);
	}

	@Override
	public boolean exec(Map<Long, SCMeasures> l_measures, LinkedList<Message> l_messages) {
		StringBuilder sb = new StringBuilder();
		for(SCMeasures scm : l_measures.values()) {
			for(Map.Entry<EMeasureType, Map<Integer, SCMeasures.Measure>> type : scm.get_measures().entrySet()) {
				for(Map.Entry<Integer, SCMeasures.Measure> item : type.getValue().entrySet()) {
					Object value = item.getValue().get_value();
					if(null != value && !value.equals(item.getValue().get_old_value())) {
						sb.append(' ').append(scm.get_device_id()).append(':').append(type.getKey()).append('[').append(item.getKey()).append("]=").append(value);
					}
				}
			}
		}
		if(0 == sb.length()) return false;
		l_messages.add(new Message(Message.EType.SMS, new LinkedList<Long>(), "changed:" + sb));
		return true;
	}
}
