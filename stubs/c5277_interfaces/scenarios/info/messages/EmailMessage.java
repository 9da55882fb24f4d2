// Stand-in for the c5277_interfaces library: e-mail with a title and attachments (name -> body).
package c5277_interfaces.scenarios.info.messages;

import java.util.List;
import java.util.Map;

public class EmailMessage extends Message{
	private final String title;
	private final Map<String, String> attach;

	public EmailMessage(List<Long> l_users, String l_title, String l_text, Map<String, String> l_attach) {
		super(EType.EMAIL, l_users, l_text);
		title = l_title;
		attach = l_attach;
	}

	public String get_title() {return title;}
	public Map<String, String> get_attach() {return attach;}
}
