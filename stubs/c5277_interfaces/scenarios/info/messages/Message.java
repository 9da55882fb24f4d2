// Stand-in for the c5277_interfaces library: message an inform script sends to users (SMS when built directly).
package c5277_interfaces.scenarios.info.messages;

import java.util.List;

public class Message{
	public enum EType{
		SMS("S"), IM("I"), PUSH("P"), EMAIL("E");

		private final String letter;

		EType(String l_letter) {letter = l_letter;}

		public String get_letter() {return letter;}
	}

	private final EType type;
	private final List<Long> users;
	private final String text;

	public Message(EType l_type, List<Long> l_users, String l_text) {
		type = l_type;
		users = l_users;
		text = l_text;
	}

	public EType get_type() {return type;}
	public List<Long> get_users() {return users;}
	public String get_text() {return text;}
}
