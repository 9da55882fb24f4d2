// Stand-in for the c5277_interfaces library: a command executed by the device itself.
package c5277_interfaces.events;

import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

public class CommandEvent extends Event{
	private final boolean overflow;
	private final ECommandSource source;
	private final ECommandType command_type;
	private final int channel_num;
	private final byte[] param;

	public CommandEvent(long l_timestamp, boolean l_overflow, ECommandSource l_source, ECommandType l_command_type, int l_channel_num, byte[] l_param) {
		super(l_timestamp);
		overflow = l_overflow;
		source = l_source;
		command_type = l_command_type;
		channel_num = l_channel_num;
		param = l_param;
	}

	public boolean is_overflow() {return overflow;}
	public ECommandSource get_source() {return source;}
	public ECommandType get_command_type() {return command_type;}
	public int get_channel_num() {return channel_num;}
	public byte[] get_param() {return param;}
}
