/*
 * Turns a scenario parameter into a set of device ids and a list of queued device commands, then
 * hands those commands to the matching devices when order is called. The constructor parses the
 * parameter once. Each order call looks up every device in the current project, substitutes date,
 * time, location and measurement keywords into SET_VALUE and SET_POWER parameters, queues the
 * command, and writes a comma-separated summary into the caller's builder.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByScenario;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;

/**
 * Содержит для исполнения списки команд для
 * задействованных устройств.
 */
public class DevicesControl extends SRControl {
	/**
	 * Patterns for the ^DATETIME^, ^DATE^, ^TIME^ and ^SHORTTIME^ keywords in put_keywords.
	 */
	private static final String DATETIME = "HH:mm:ss dd.MM.yyyy";
	private static final String DATE = "dd.MM.yyyy";
	private static final String TIME = "HH:mm:ss";
	private static final String SHORT_TIME = "HH:mm";
	/**
	 * Holds every parsed device id, including those listed without commands; used by
	 * device_contains.
	 */
	private HashSet<Long> device_ids = new HashSet<>();
	private LinkedList<Command> commands = new LinkedList<>();
	private Scenario scenario;

	public DevicesControl(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
		super(l_root_inst, l_param);
		this.scenario = l_scenario;
		try {
			// Parts are split on whitespace, and each part on commas: the first field is the
			// device id and each further field is channel->type with an optional |hex parameter,
			// so "12,3->5|0A1B" gives device 12 with one command on channel 3, type fromInt(5) and
			// bytes 0A 1B.
			String[] device_parts = param.get_value().split("\\s");
			for (String device_part : device_parts) {
				String tmp[] = device_part.split(",");
				long device_id = Long.parseLong(tmp[0]);
				device_ids.add(device_id);
				for (int part_num = 1; part_num < tmp.length; part_num++) {
					String[] cmd_and_param = tmp[part_num].split("\\|");
					String[] channel_and_type = cmd_and_param[0].split("->");
					int channel_num = Integer.parseInt(channel_and_type[0]);
					ECommandType ect = ECommandType.fromInt(Integer.parseInt(channel_and_type[1]));
					commands.add(new CommandByScenario(l_root_inst, ect, device_id, channel_num,
							1 == cmd_and_param.length ? null : Utils.parseHexBinary(cmd_and_param[1]), scenario));
				}
			}
		} catch (Exception ex) {
			// A bad field stops parsing; ids and commands parsed before it are kept.
			root_inst.log(ELogType.ERR, ex);
		}
	}

	public boolean validate(ScenarioParam l_param) {
		boolean valid = true;
		return valid;
	}

	@Override
	public boolean order(
			c5277_instance l_root_inst,
			Calendar l_calendar,
			StringBuilder l_sb
	) {
		boolean result = false;
		// With no commands nothing is queued and false is returned; otherwise the result is true
		// even if no device was found.
		if (!commands.isEmpty()) {
			for (Command command : commands) {
				Device device = root_inst.get_config().get_project().get_device(command.get_device_id());
				if (root_inst.is_scenarios_logging()) {
					root_inst.log("^^^Add scenario list command execute for device:" + device);
				}
				if (null != device) {
					command.set_timestamp(l_calendar.getTimeInMillis());
					// Commands of these two types get a fresh copy whose UTF-8 parameter has
					// keywords replaced, so the stored template keeps its placeholders for later
					// runs.
					if (ECommandType.SET_VALUE == command.get_type() || ECommandType.SET_POWER == command.get_type()) {
						try {
							String parameter = put_keywords(l_root_inst, scenario, new String(command.get_param(), "UTF-8"));
							device.add_command(new CommandByScenario(l_root_inst, command.get_type(), command.get_device_id(),
									command.get_channel_num(), parameter.getBytes("UTF-8"), scenario));
						} catch (Exception ex) {
							l_root_inst.log(ex);
						}
					} else {
						device.add_command(command);
					}
					// Clears the result on the stored command, not on the copy queued for the two
					// keyword types.
					command.set_result(null);
					device.inquiry_request(false, true);
					l_sb.append(command.toString());
					l_sb.append(",");
				}
			}
			// Drops the trailing comma left by the loop.
			if (0 != l_sb.length()) {
				l_sb.deleteCharAt(l_sb.length() - 1);
			}
			result = true;
		}
		return result;
	}

	private String put_keywords(c5277_instance l_root_inst, Scenario l_scenario, String l_raw_value) {
		String result = l_raw_value;
		Map<String, String> keywords = new HashMap<>();
		// Location name comes from the project location whose id the scenario group points to.
		keywords.put("^LOCATION^", root_inst.get_config().get_project().get_locations().get(l_scenario.get_scenario_group().get_location_id()).get_name());
		Date date = new Date(l_root_inst.get_current_time());
		keywords.put("^DATETIME^", new SimpleDateFormat(DATETIME).format(date));
		keywords.put("^DATE^", new SimpleDateFormat(DATE).format(date));
		keywords.put("^TIME^", new SimpleDateFormat(TIME).format(date));
		keywords.put("^SHORTTIME^", new SimpleDateFormat(SHORT_TIME).format(date));
		try {
			// Only the first MeasureCondition among the scenario's condition rules rewrites the
			// raw text, and it also gets the keyword map.
			for (ScenarioRule condition : scenario.get_rules_by_group(EScenarioGroup.CONDITION)) {
				if (condition instanceof MeasureCondition) {
					result = ((MeasureCondition) condition).text_update(l_root_inst, l_raw_value, keywords);
					break;
				}
			}
		} catch (Exception ex) {
			l_root_inst.log(ELogType.ERR, ex);
		}
		// Replacement follows HashMap order, which is not fixed; for example "Temp ^TIME^" at
		// 14:05:09 becomes "Temp 14:05:09".
		for (String key : keywords.keySet()) {
			try {
				result = result.replace(key, keywords.get(key));
			} catch (Exception ex) {
				l_root_inst.log(this.toString() + " invalid keyword:" + key);
			}
		}
		return result;
	}

	/**
	 * True for any id named in the parameter, even one with no commands.
	 */
	public boolean device_contains(long l_device_id) {
		return device_ids.contains(l_device_id);
	}
}
