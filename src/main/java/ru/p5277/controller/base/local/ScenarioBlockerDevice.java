/*
 * Presents a device whose channels are on/off flags held in memory and saved to the config store
 * instead of driving hardware. The first inquiry or command loads the map from a config variable
 * named after the device id. Each command changes one channel, marks the command successful and
 * rewrites the saved list of channels that are on. Each inquiry turns the map into a datashot with
 * status OK and then calls force() on the communicator.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;

import java.util.Collection;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioBlockerDevice extends Device {
	final private static String VAR_NAME = "channel_states";
	/**
	 * Channel number to on/off flag; stays null until init_channel_states() runs, so every method
	 * that reads it calls that first.
	 */
	private HashMap<Integer, Boolean> channel_states = null;

	public ScenarioBlockerDevice(c5277_instance l_root_inst, Project l_project, Location l_location, wObject l_wobj,
                                 HashMap<String, Device> l_pnps) throws Exception {
		super(l_root_inst, l_project, l_location, l_wobj, l_pnps);
	}

	@Override public void inquiry_request(boolean l_frequent) {
		if(null == channel_states) {
			init_channel_states();
		}
		Datashot datashot = new Datashot(root_inst);
		datashot.set_network_status(ENetworkStatus.OK);
		for(int key : channel_states.keySet()) {
			Boolean state = channel_states.get(key);
			// The measure key packs the channel into the top byte: channel 3 gives the CNTR_PORT
			// id plus 0x03000000; a null flag is reported as false.
			datashot.get_measures().put(EMeasureType.CNTR_PORT.get_id() + (key << 24), null != state && state);
		}
		set_datashot(datashot);
		root_inst.get_communicator().force();
	}

	@Override public void add_commands(Collection<Command> l_commands) {
		for(Command command : l_commands) {
			add_command(command);
		}
	}

	@Override public void add_command(Command l_command) {
		if(null == channel_states) {
			init_channel_states();
		}
		Boolean old_state = channel_states.get(l_command.get_channel_num());
		boolean new_state = false;
		switch(l_command.get_type()) {
			case TURN_ON:
				new_state = true;
				break;
			case TURN_OFF:
				new_state = false;
				break;
			case SWITCH:
				// A channel with no stored flag counts as off, so SWITCH turns it on.
				new_state = null == old_state || !old_state;
				break;
		}
		channel_states.put(l_command.get_channel_num(), new_state);
		// The result is set before the command goes to the base class, so the base class sees it
		// as already successful.
		l_command.set_result(true);
		super.add_command(l_command);
		try {
			StringBuilder sb = new StringBuilder();
			// Only channels that are on are saved; for example {1=true, 2=false, 5=true} is
			// written as "1,5".
			for(int key : channel_states.keySet()) {
				Boolean state = channel_states.get(key);
				if(null != state && state) {
					sb.append(Integer.toString(key)).append(",");
				}
			}
			if(0 != sb.length()) {
				sb.deleteCharAt(sb.length() - 1);
			}
			// Write failures are logged and not rethrown, so the command still counts as applied
			// while the saved copy may lag behind.
			root_inst.get_config().write_var(VAR_NAME + "_0x" + Utils.Long2Hex(id), sb.toString());
		} catch(Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}
	}

	synchronized private void init_channel_states() {
		channel_states = new HashMap<>();
		try {
			// The saved list holds only channels that were on, so every parsed channel is set to
			// true; channels that are off stay absent until a command arrives.
			String states = root_inst.get_config().read_var(VAR_NAME + "_0x" + Utils.Long2Hex(id));
			if(null != states) {
				for(String key : states.split(",")) {
					channel_states.put(Integer.parseInt(key), true);
				}
			}
		} catch(Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}
	}

	/**
	 * Returns null before the first load and for any channel never seen, so callers must tell null
	 * apart from false.
	 */
	public Boolean get_channel_state(int l_channel_num) {
		return null == channel_states ? null : channel_states.get(l_channel_num);
	}
}
