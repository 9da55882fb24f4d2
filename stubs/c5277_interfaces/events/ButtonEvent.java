// Stand-in for the c5277_interfaces library: a button of the device was pressed.
package c5277_interfaces.events;

public class ButtonEvent extends Event{
	private final int button_num;
	private final int code;

	public ButtonEvent(long l_timestamp, int l_button_num, int l_code) {
		super(l_timestamp);
		button_num = l_button_num;
		code = l_code;
	}

	public int get_button_num() {return button_num;}
	public int get_code() {return code;}
}
