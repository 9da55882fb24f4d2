// Stand-in for the c5277_interfaces library: push notification with a title.
package c5277_interfaces.scenarios.info.messages;

import java.util.List;

public class PushMessage extends Message{
	private final String title;

	public PushMessage(List<Long> l_users, String l_title, String l_text) {
		super(EType.PUSH, l_users, l_text);
		title = l_title;
	}

	public String get_title() {return title;}
}
