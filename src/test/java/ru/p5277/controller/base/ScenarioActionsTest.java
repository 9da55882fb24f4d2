/*
 * Runs scenarios on one instance shared by the class, with a ScenarioBlockerDevice (device 5) and
 * a polled lamp (device 6) backed by a StandinDevice on port 17181. The group, scenario and p
 * helpers build the JSON, and apply hands it to Config.set_scenarios. A shared counter, ids, gives
 * every parameter, command and block timestamp a new value. Results are read from the lamp's
 * received commands, the blocker's channel states, the captured log and the data echo, each polled
 * by until.
 */
package ru.p5277.controller.base;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.scenarios.SCMeasures;
import c5277_interfaces.scenarios.ScenarioInstance;
import c5277_interfaces.scenarios.info.messages.Message;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.network.functions.FunctionManager;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.devices.StandinDevice;
import standin.server.JsonWObject;

// What a running scenario does: controls, informs, blockers, scripts (scenario blocks handed in as Config.set_scenarios does).
public class ScenarioActionsTest {
	// blocker 5 (0:3), and 6: the stand-in driver (7777:1) on a stand-in device at 127.0.0.1:17181
	private static final String PROJECT = "{'TIMESTAMP': 1, 'GATEWAYS': [], 'CNTR_IFACES': [{'ID': 1, 'OWNER_ID': 0, 'TYPE_ID': 5, 'IFACE_NUM': 0, 'UPT_IDS': ''}],"
			+ " 'DEVICE_TYPES': [{'ID': 3, 'VENDOR_ID': 0, 'DEVICE_ID': 3, 'EXTRASCAN': false, 'PNP': false, 'REALM_ID': 0},"
			+ " {'ID': 1, 'VENDOR_ID': 30583, 'DEVICE_ID': 1, 'EXTRASCAN': false, 'PNP': false, 'REALM_ID': 0}],"
			+ " 'LOCATIONS': [{'ID': 1, 'NAME': 'Home', 'COMMENT': '', 'DISABLED': false, 'PLACES': [], 'DEVICES': ["
			+ "{'ID': 5, 'VENDOR_ID': 0, 'DEVICE_ID': 3, 'TYPE_ID': 3, 'NAME': 'blocker', 'ICON': '', 'COMMENT': '', 'DISABLED': false,"
			+ " 'GATEWAY_ID': null, 'OWNER_IFACE_ID': null, 'PLACE_ID': null, 'PARAMS': []},"
			+ "{'ID': 6, 'VENDOR_ID': 30583, 'DEVICE_ID': 1, 'TYPE_ID': 1, 'NAME': 'lamp', 'ICON': '', 'COMMENT': '', 'DISABLED': false,"
			+ " 'GATEWAY_ID': null, 'OWNER_IFACE_ID': 1, 'PLACE_ID': null, 'PARAMS': [], 'IFACE': {'IFACE_TYPE_ID': 5, 'IFACE_NUM': 0, 'PARAMS': ["
			+ "{'ID': 1, 'EXT_PARAM_ID': 0, 'TYPE_ID': 3, 'VALUE': '127.0.0.1'}, {'ID': 2, 'EXT_PARAM_ID': 0, 'TYPE_ID': 4, 'VALUE': '17181'}]}}]}]}";
	// MEASURES_CONDITION_AND: blocker channel 1 (CNTR_PORT) is on, named ID0A
	private static final String CH1_ON = "{'INIT': false, 'DEVICES': [{'ID': 5, 'ITEMS': [{'MID': 10, 'CONDITION_TYPE_ID': 1, 'VALUE1': 'true',"
			+ " 'VALUE2': '', 'LOCK': false, 'MEASURE_TYPE_ID': " + ((1 << 24) | EMeasureType.CNTR_PORT.get_id()) + "}]}]}";
	// device 6 reads more than 10 degrees, named ID0B
	private static final String WARM = "{'INIT': false, 'DEVICES': [{'ID': 6, 'ITEMS': [{'MID': 11, 'CONDITION_TYPE_ID': 3, 'VALUE1': '10',"
			+ " 'VALUE2': '', 'LOCK': false, 'MEASURE_TYPE_ID': " + EMeasureType.TEMPERATURE.get_id() + "}]}]}";
	private static StandinDevice lamp;
	private static Harness h;
	/**
	 * The counter behind every generated ID and block timestamp. It starts at 1000 and only grows,
	 * so values never repeat within a run.
	 */
	private static int ids = 1000;

	@BeforeClass public static void start() throws Exception {
		lamp = new StandinDevice("L1", "TEMPERATURE=21.5").start(17181);
		h = new Harness("serial=1\nkey=k\n").start(5277);
		h.inst.set_scenarios_logging(true);
		h.project(json(PROJECT));
		// Setup waits until the blocker has produced data once, so tests start with device 5
		// already polled.
		assertTrue(until(() -> 0 != blocker().get_datashot().get_last_data_timestamp()));
	}

	@AfterClass public static void stop() throws Exception {
		h.stop();
		lamp.stop();
	}

	@Test public void devices_control() throws Exception {
		// Waits for a temperature reading from device 6, so the WARM condition has a value to
		// test.
		assertTrue(until(() -> null != h.inst.get_config().get_project().get_device(6).get_datashot().get_measures().get(EMeasureType.TEMPERATURE.get_id())));
		// Parameter 13 holds the controls for device 6: channel 1 and channel 2 with a hex-encoded
		// text in which ID0B and ^LOCATION^ are filled in. With 21.5 read and location Home, the
		// lamp must get TURN_ON 1 and SET_VALUE 2 with "T=21.50 at Home".
		apply(group(10, scenario(101, p(26, ""), p(14, cond(WARM)), p(13, "6,1->1,2->3|" + Utils.printHexBinary("T=ID0B at ^LOCATION^".getBytes("UTF-8"))))));
		assertTrue(until(() -> lamp.received.contains("EXEC TURN_ON 1") && lamp.received.contains("EXEC SET_VALUE 2 " + Utils.printHexBinary("T=21.50 at Home".getBytes("UTF-8")))));
		lamp.values.remove("VOLTAGE.2"); // the stand-in device reports it as a number: drop the text, poll again
		// Asks for a poll now instead of waiting for the next one.
		h.inst.get_config().get_project().get_device(6).inquiry_request(false, true);
	}

	@Test public void blockers() throws Exception {
		// Channel 2 is turned on first, so the factor 5,2 of scenario 201 holds and the factor 5,4
		// of 202 does not.
		channel_on(2);
		// a blocker factor lets its scenario run only while its channel is on; a devices control switches the blocker
		apply(group(20, scenario(201, p(26, ""), p(29, "5,2"), p(13, "5,10->1")) + "," + scenario(202, p(26, ""), p(29, "5,4"), p(13, "5,11->1"))));
		// 201 switches blocker channel 10 on. 202 stays blocked, so channel 11 never gets a state.
		assertTrue(until(() -> Boolean.TRUE.equals(blocker().get_channel_state(10))));
		assertNull(blocker().get_channel_state(11));
		// the states survive a restart: kept in config.properties, read back by a new blocker device
		assertTrue(until(() -> saved_channels().containsAll(Arrays.asList("2", "10"))));
		// Reinstalling the project builds a new blocker device, which must read both states back.
		h.project(json(PROJECT));
		assertTrue(until(() -> Boolean.TRUE.equals(blocker().get_channel_state(2)) && Boolean.TRUE.equals(blocker().get_channel_state(10))));
	}

	@Test public void exec_and_stop_controls() throws Exception {
		// s301 lists 302 and 311 under parameter types 17 and 18. The checks expect s302 to set
		// channel 20 and the stop log to name only s302. Channel 21, from s311 in group 31, must
		// stay unset.
		apply(group(30, scenario(301, p(26, ""), p(17, "302,311"), p(18, "302,311")) + "," + scenario(302, p(13, "5,20->1")))
				+ "," + group(31, scenario(311, p(13, "5,21->1"))));
		assertTrue(until(() -> Boolean.TRUE.equals(blocker().get_channel_state(20))));
		assertTrue(h.logged("Scenario 's301' stop scenarios: [302]s302."));
		Thread.sleep(600);
		assertNull(blocker().get_channel_state(21));
	}

	@Test public void external_scenario_exec() throws Exception {
		String exec = p(25, "");
		// p just incremented ids, so reading it here gives the exec parameter's ID, which the
		// echoed order must carry as PARAM_ID.
		String order = "{\"TYPE_ID\":22,\"SCENARIO_ID\":401,\"PARAM_ID\":" + ids + "}";
		apply(group(40, scenario(401, p(26, ""), exec)));
		assertTrue(until(() -> echo().contains(order)));
	}

	@Test public void shell_exec() throws Exception {
		File on = new File(h.dir, "on.flag"), off = new File(h.dir, "off.flag");
		// Parameter 24 carries a Base64 shell command; with shell execution allowed it creates
		// on.flag.
		apply(group(50, scenario(501, p(26, ""), p(24, b64("touch " + on)))));
		assertTrue(until(() -> on.exists()));
		h.inst.set_shell_execute_alowed(false);
		// With shell execution off, the control on channel 50 still shows the scenario ran, while
		// off.flag must not appear.
		apply(group(51, scenario(511, p(26, ""), p(24, b64("touch " + off)), p(13, "5,50->1"))));
		assertTrue(until(() -> Boolean.TRUE.equals(blocker().get_channel_state(50))));
		Thread.sleep(300);
		// Turned back on before the assertion, so a failure does not leave it off for other tests.
		h.inst.set_shell_execute_alowed(true);
		assertFalse(off.exists());
	}

	@Test public void informs() throws Exception {
		channel_on(1);
		// Types 9, 10 and 11 each carry Base64 text naming ID0A. The check expects three informs
		// that each hold MID 10 with value true.
		apply(group(60, scenario(601, p(26, ""), p(14, cond(CH1_ON)), p(9, "x," + b64("only me ID0A") + ",,S"), p(10, "x," + b64("group ID0A") + ",,P"),
				p(11, "x," + b64("everybody ID0A") + "," + b64("bell.mp3") + ",AE,30,LS"))));
		assertTrue(until(() -> 3 == count(echo(), "\"SCENARIO_ID\":601,\"TIME\":\\d+,\"MEASURES\":\\[\\{\"MID\":10,\"VALUE\":\"true\"\\}\\]")));
		// audio through AudioManager (whether or not mplayer is installed)
		assertTrue(h.logged("cmd:mplayer audio/bell.mp3 -volume 30 -loop 0"));
	}

	@Test public void script_inform() throws Exception {
		channel_on(1);
		// 701 runs standin.scripts.MeasuresScript by class name while channel 1 is on; 702 runs
		// TwoMessages with no condition.
		apply(group(70, scenario(701, p(26, ""), p(14, cond(CH1_ON)), p(34, "standin.scripts.MeasuresScript,,,S"))
				+ "," + scenario(702, p(26, ""), p(34, TwoMessages.class.getName() + ",,,S"))));
		assertTrue(until(() -> echo().matches(".*\"SCENARIO_ID\":701,.*\"BODY\":\"changed:[^\"]* 5:CNTR_PORT\\[1\\]=true.*")));
		// the script is given its location, and each message it adds is an item of its own
		assertTrue(until(() -> 1 == count(echo(), "\"SCENARIO_ID\":702,[^{]*\\{\\{[^}]*\"BODY\":\"devices:\\[5, 6\\] places:0\"\\},\\{[^}]*\"BODY\":\"second\"\\}\\}")));
	}

	/**
	 * A scenario script that adds two SMS messages on its first exec and none afterwards; devices
	 * and places are inherited from ScenarioInstance.
	 */
	public static class TwoMessages extends ScenarioInstance {
		private boolean sent = false;

		public TwoMessages(LogHandler l_log_handler, long l_time_delta) {
			super(l_log_handler, l_time_delta);
		}

		@Override
		public boolean exec(Map<Long, SCMeasures> l_measures, LinkedList<Message> l_messages) {
			// Every call after the first returns false and adds nothing.
			if(sent) return false;
			l_messages.add(new Message(Message.EType.SMS, new LinkedList<Long>(), "devices:" + devices.keySet() + " places:" + places.size()));
			l_messages.add(new Message(Message.EType.SMS, new LinkedList<Long>(), "second"));
			return sent = true;
		}
	}

	@Test public void reset_triggers_on_scenarios_mode() throws Exception {
		// The checks expect a single TURN_ON 3 while WARM keeps holding, confirmed again after 700
		// ms.
		apply(group(80, scenario(801, p(22, ""), p(14, cond(WARM)), p(32, "0,0"), p(13, "6,3->1"))));
		assertTrue(until(() -> lamp.received.contains("EXEC TURN_ON 3")));
		Thread.sleep(700);
		assertEquals(1, lamp.received.stream().filter("EXEC TURN_ON 3"::equals).count());
		// the server sets the device MANUAL, then back to SCENARIOS: the scenario's trigger is reset and it runs again
		inform("{'LOCATIONS': [{'ID': 1, 'DEVICES': [{'ID': 6, 'COMMANDS': [" + command(6, ECommandType.SET_MODE, 0, "03") + "," + command(6, ECommandType.SET_MODE, 0, "05") + "]}]}]}");
		assertTrue(until(() -> 2 == lamp.received.stream().filter("EXEC TURN_ON 3"::equals).count()));
	}

	private static void channel_on(int l_channel) throws Exception {
		// Queues TURN_ON for the channel and asks for a poll, then waits for that channel's
		// measure to read true. The channel sits in the top byte of the measure id, so channel 2
		// gives (2 << 24) | the CNTR_PORT id.
		blocker().add_command(new Command(h.inst, JsonWObject.parse(json(command(5, ECommandType.TURN_ON, l_channel, "")))));
		blocker().inquiry_request(false);
		assertTrue(until(() -> Boolean.TRUE.equals(blocker().get_datashot().get_measures().get((l_channel << 24) | EMeasureType.CNTR_PORT.get_id()))));
	}

	private static List<String> saved_channels() throws Exception {
		Properties props = new Properties();
		try(FileInputStream fis = new FileInputStream(new File(h.dir, "config.properties"))) {
			props.load(fis);
		}
		// The key is built from device id 5 in hex. A missing property yields a single empty
		// entry.
		return Arrays.asList(props.getProperty("var.channel_states_0x0000000000000005", "").split(","));
	}

	private static ScenarioBlockerDevice blocker() {
		// The cast holds because device 5 has the blocker type in PROJECT. Each call reads the
		// current project, so it follows reinstalls.
		return (ScenarioBlockerDevice)h.inst.get_config().get_project().get_device(5);
	}

	private static void inform(String l_body) throws Exception {
		// Runs CNTR_INFORM in process through FunctionManager, with no network client.
		FunctionManager.exec(h.inst, new wPacket(wPacket.TYPE_REQUEST, 1, EProtocolCode.CNTR_INFORM, JsonWObject.parse(json(l_body))));
	}

	private static String command(long l_device, ECommandType l_type, int l_channel, String l_param) {
		// Each command gets a new ID from ids; TIMESTAMP is fixed at 0.
		return "{'ID': " + (++ids) + ", 'TYPE_ID': " + l_type.get_id() + ", 'DEVICE_ID': " + l_device + ", 'NUM': " + l_channel + ", 'PARAM': '" + l_param + "', 'TIMESTAMP': 0}";
	}

	private static void apply(String l_groups) throws Exception {
		// The block timestamp comes from ids, so each apply carries a value larger than any before
		// it.
		h.inst.get_config().set_scenarios(new ScenariosBlock(h.inst, JsonWObject.parse(json("{'TIMESTAMP': " + (++ids) + ", 'SCENARIO_GROUPS': [" + l_groups + "]}"))));
	}

	private static String group(long l_id, String l_scenarios) {
		return "{'ID': " + l_id + ", 'LOCATION_ID': 1, 'NAME': 'g" + l_id + "', 'DISABLED': false, 'SCENARIOS': [" + l_scenarios + "]}";
	}

	private static String scenario(long l_id, String... l_params) {
		return "{'ID': " + l_id + ", 'DISABLED': false, 'NAME': 's" + l_id + "', 'COMMENT': '', 'PARAMS': [" + String.join(",", l_params) + "]}";
	}

	private static String p(int l_type, String l_value) {
		return "{'ID': " + (++ids) + ", 'TYPE_ID': " + l_type + ", 'VALUE': '" + l_value + "'}";
	}

	private static String cond(String l_json) throws Exception {
		// Encodes a condition as wprot bytes in Base64, the form these condition parameters take.
		ByteWLink wlink = new ByteWLink(null, null);
		JsonWObject.parse(json(l_json)).write(wlink);
		return Utils.printBase64Binary(wlink.get_bytes());
	}

	private static String echo() throws Exception {
		wObject body = new wObject();
		// Data.append fills an empty object with what the instance reports, and its JSON text is
		// what the tests search.
		new Data(h.inst).append(body);
		return body.toJSON(wDict.ACTION);
	}

	private static int count(String l_text, String l_regex) {
		int result = 0;
		// Counts non-overlapping matches by calling find until it fails.
		for(Matcher m = Pattern.compile(l_regex).matcher(l_text); m.find(); result++);
		return result;
	}

	private static String b64(String l_text) throws Exception {
		return Utils.printBase64Binary(l_text.getBytes("UTF-8"));
	}

	private static String json(String l_text) {
		return l_text.replace('\'', '"');
	}

	private static boolean until(Callable<Boolean> l_check) throws Exception {
		// Up to 100 checks 50 ms apart, about 5 s. It returns false instead of failing, so callers
		// assert the result.
		for(int i = 0; i < 100; i++) {
			if(l_check.call()) return true;
			Thread.sleep(50);
		}
		return false;
	}
}
