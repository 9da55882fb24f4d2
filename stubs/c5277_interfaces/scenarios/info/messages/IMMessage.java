// Stand-in for the c5277_interfaces library: instant message with a title.
package c5277_interfaces.scenarios.info.messages;

import java.util.List;

public class IMMessage extends Message{
	private final String title;

	public IMMessage(List<Long> l_users, String l_title, String l_text) {
		super(EType.IM, l_users, l_text);
		title = l_title;
	}

	public String get_title() {return title;}
}
