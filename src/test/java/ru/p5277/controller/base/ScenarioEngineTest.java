/*
 * Runs scenarios through the controller's dispatcher and checks what they do. A Harness controller
 * gets PROJECT and logs in once for the whole class, against a Server on loopback. Each test
 * installs a scenarios block, either directly with block() or by the server's download. It then
 * drives inputs: datashots with feed(), the server's clock with clock(), informs, local requests
 * and StandinDevice events. Finally it counts with runs() the commands queued on launcher 101 for
 * each scenario mark. The fields h, server and session are shared by every test, so a test that
 * replaces the controller or the server leaves the new one behind for the rest.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.enums.ENetworkStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import standin.devices.StandinDevice;
import standin.server.JsonWObject;
import standin.server.Server;

// Scenarios run by the controller's dispatcher, with the stand-in server on loopback (it also sets the controller's clock by its TIME);
// a run is seen as the command its devices control queues on the launcher 101 (channel = the scenario's mark).
public class ScenarioEngineTest {
	/**
	 * Server listens on this port and every Harness started here connects to it.
	 */
	static final int PORT = 25307;
	// 101 launcher, 102..105 devices whose data the tests store (104 disabled), 106 a stand-in device (driver 7777:1) on TCP 127.0.0.1:17307
	static final String PROJECT = "{'ID':1,'TIMESTAMP':1,'GATEWAYS':[],'DEVICE_TYPES':[{'ID':1,'VENDOR_ID':0,'DEVICE_ID':1,'EXTRASCAN':false,'PNP':false,'REALM_ID':0}],"
			+ "'CNTR_IFACES':[{'ID':1,'OWNER_ID':0,'TYPE_ID':5,'IFACE_NUM':0,'UPT_IDS':''}],"
			+ "'LOCATIONS':[{'ID':1,'NAME':'Home','COMMENT':'','DISABLED':false,'PLACES':[],'DEVICES':[" + device(101, 0, 1, false) + "," + device(102, 0x5277, 1, false)
			+ "," + device(103, 0x5277, 1, false) + "," + device(104, 0x5277, 1, true) + "," + device(105, 0x5277, 1, false) + "," + device(106, 0x7777, 1, false)
			.replace("'OWNER_IFACE_ID':null", "'OWNER_IFACE_ID':1,'IFACE':{'IFACE_TYPE_ID':5,'IFACE_NUM':0,'PARAMS':[{'ID':1,'EXT_PARAM_ID':0,'TYPE_ID':3,'VALUE':'127.0.0.1'},"
			+ "{'ID':2,'EXT_PARAM_ID':0,'TYPE_ID':4,'VALUE':'17307'}]}") + "]}]}";
	static StandinDevice standin;
	static File folder;
	static Server server;
	/**
	 * Reassigned when a test restarts the controller, so helpers read h.inst on each call instead
	 * of keeping the instance.
	 */
	static Harness h;
	/**
	 * Session id from the last login(), added to every local request by body(); it must be
	 * refreshed after the controller is restarted.
	 */
	static long session;

	/**
	 * Order matters: the device listener and the server are up before the controller starts, then
	 * the project is applied, and only then does login() run.
	 */
	@BeforeClass
	public static void start() throws Exception {
		standin = new StandinDevice("E1", "TEMPERATURE=20.0").start(17307);
		folder = Files.createTempDirectory("standin").toFile();
		server = new Server(PORT, folder.getPath());
		h = new Harness("").start(PORT);
		// Helpers write JSON with single quotes; each is swapped for a double quote before
		// parsing.
		h.project(PROJECT.replace('\'', '"'));
		login();
	}

	static void login() throws Exception {
		// The login is sent only once the communicator reports ONLINE.
		until(() -> EState.ONLINE == h.inst.get_communicator().get_state());
		wObject login = new wObject();
		login.add(new wNumber(wDict.SERIAL, h.inst.get_config().get_serial()));
		login.add(new wBytes(wDict.HASH, h.inst.get_config().get_hash()));
		// Sends LOGIN with the serial and hash from the controller's own config, and keeps the
		// SESSION_ID of the reply body for later requests.
		session = h.request(EProtocolCode.LOGIN, login).get_body().get(wDict.SESSION_ID).getLong();
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
		server.stop();
		standin.stop();
		folder.delete();
	}

	// waits up to 5 s, skipping the Communicator's heartbeat sleeps
	static void until(Callable<Boolean> l_condition) throws Exception {
		// The condition is checked before each wait, so a condition that already holds returns
		// without forcing anything. Otherwise the assertion fails on the 101st check, after about
		// 100 × 50 ms.
		for(int i = 0; !l_condition.call(); i++) {
			assertTrue("timed out", i < 100);
			h.inst.get_communicator().force();
			Thread.sleep(50);
		}
	}

	/**
	 * The text 'OWNER_IFACE_ID':null is matched literally by PROJECT to give device 106 its TCP
	 * interface, so its form here must not change.
	 */
	static String device(long l_id, int l_vendor, int l_dev, boolean l_disabled) {
		return "{'ID':" + l_id + ",'VENDOR_ID':" + l_vendor + ",'DEVICE_ID':" + l_dev + ",'GATEWAY_ID':null,'COMMENT':'','OWNER_IFACE_ID':null,'PARAMS':[],"
				+ "'TYPE_ID':1,'NAME':'d" + l_id + "','ICON':'','PLACE_ID':null,'DISABLED':" + l_disabled + "}";
	}

	static void block(long l_timestamp, String... l_groups) throws Exception {
		String json = "{'TIMESTAMP':" + l_timestamp + ",'SCENARIO_GROUPS':[" + String.join(",", l_groups) + "]}";
		// Sets the block on the config directly, without the server. With no groups it yields an
		// empty block, which removes every group the previous block had.
		h.inst.get_config().set_scenarios(new ScenariosBlock(h.inst, JsonWObject.parse(json.replace('\'', '"'))));
		tick();
	}

	// lets the dispatcher run a tick now (twice, in case one was under way)
	static void tick() throws Exception {
		// Each call takes about 300 ms, and the assertions after it expect the dispatcher to have
		// acted within that time.
		for(int i = 0; i < 2; i++) {
			h.inst.get_scenario_dispatcher().force();
			Thread.sleep(150);
		}
	}

	static String group(long l_id, String... l_scenarios) {
		return "{'ID':" + l_id + ",'LOCATION_ID':1,'NAME':'g" + l_id + "','DISABLED':false,'SCENARIOS':[" + String.join(",", l_scenarios) + "]}";
	}

	// a scenario with its params (type id, value, ...) whose devices control marks channel l_mark of the launcher
	static String scenario(int l_mark, Object... l_params) {
		// The scenario id equals its mark. Param ids are mark*100 plus the even index of each
		// (type, value) pair. For example, scenario(3, 1, "03:00/00:10") gives param 300 of type 1
		// and the closing param 399 of type 13 with value "101,3->1". Marks 1 to 33 are each used
		// by one test only, so commands one test leaves on 101 never count in another's runs().
		StringBuilder sb = new StringBuilder("{'ID':" + l_mark + ",'DISABLED':false,'NAME':'s" + l_mark + "','COMMENT':'','PARAMS':[");
		for(int i = 0; i < l_params.length; i += 2) {
			// l_params must hold whole pairs; an odd length reads past the end of the array and
			// throws.
			sb.append(param(l_mark * 100 + i, l_params[i], l_params[i + 1])).append(",");
		}
		return sb.append(param(l_mark * 100 + 99, 13, "101," + l_mark + "->1")).append("]}").toString();
	}

	static String param(long l_id, Object l_type, Object l_value) {
		return "{'ID':" + l_id + ",'TYPE_ID':" + l_type + ",'VALUE':'" + l_value + "'}";
	}

	// measures condition VALUE: base64 of the wObject {DEVICES[{ID, ITEMS[...]}], FORMULAS[...]}
	static String b64(String l_json) throws Exception {
		// The parsed wObject is written into the link's byte buffer, and those bytes are
		// Base64-encoded to form a condition VALUE.
		ByteWLink wlink = new ByteWLink(null, null);
		JsonWObject.parse(l_json.replace('\'', '"')).write(wlink);
		return Base64.getEncoder().encodeToString(wlink.get_bytes());
	}

	// a condition item: mid, condition type, value1, analyze type, measure type
	static String item(int l_mid, int l_condition, String l_value1, int l_analyze, int l_measure) {
		return "{'MID':" + l_mid + ",'CONDITION_TYPE_ID':" + l_condition + ",'VALUE1':'" + l_value1 + "','VALUE2':'','LOCK':false,'ANALYZE_TYPE_ID':" + l_analyze + ",'MEASURE_TYPE_ID':" + l_measure + "}";
	}

	static String devices(long l_id, String l_items, long l_id2, String l_items2) {
		// l_id2 of 0 leaves out the second device. The result has no closing brace: callers append
		// "}" or a FORMULAS part that closes it.
		return "{'DEVICES':[{'ID':" + l_id + ",'ITEMS':[" + l_items + "]}" + (0 == l_id2 ? "" : ",{'ID':" + l_id2 + ",'ITEMS':[" + l_items2 + "]}") + "]";
	}

	// a datashot as the Interrogator stores it: measures by (channel << 24 | type id), network status OK
	static void feed(long l_device, Object... l_measures) throws Exception {
		Datashot ds = new Datashot(h.inst);
		for(int i = 0; i < l_measures.length; i += 2) {
			// Keys must be boxed Integers, so callers pass int literals. For example, key 16 is
			// channel 0 (0 << 24) with type id 16. Values keep their boxed type: Float, Boolean or
			// Long.
			ds.get_measures().put((Integer)l_measures[i], l_measures[i + 1]);
		}
		ds.set_network_status(ENetworkStatus.OK);
		// Replaces the device's datashot, and the tick lets the dispatcher react to it.
		h.inst.get_config().get_project().get_device(l_device).set_datashot(ds);
		tick();
	}

	// the server's clock, taken by the controller from the TIME of its next echo
	static void clock(String l_time) throws Exception {
		// Parsed in the JVM's default time zone. The shift is the target minus now, so the server
		// reports the target time, and the wait ends once the controller's clock is within 5 s of
		// it.
		long time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(l_time).getTime();
		server.time_shift = time - System.currentTimeMillis();
		until(() -> Math.abs(h.inst.get_current_time() - time) < 5000);
		tick();
	}

	static wObject body(String l_json) throws Exception {
		wObject result = JsonWObject.parse(l_json.replace('\'', '"'));
		result.add(new wNumber(wDict.SESSION_ID, session));
		return result;
	}

	static int runs(int l_mark) throws Exception {
		int result = 0;
		// Counts each queued command on 101 whose channel equals the mark. Commands the controller
		// has already consumed are no longer counted.
		for(Command c : h.inst.get_config().get_project().get_device(101).get_commands_container().get_commands_copy()) {
			if(l_mark == c.get_channel_num()) result++;
		}
		return result;
	}

	@Test
	public void block_applied_starts_and_stops_groups() throws Exception {
		String started = scenario(1, 26, ""), stopped = scenario(2, 27, "");
		block(10, group(1, started, stopped));
		assertEquals(1, runs(1));
		block(11, group(1, started, stopped));
		assertEquals(1, runs(1));
		assertEquals(0, runs(2));
		block(12, group(1, started.replace("'s1'", "'s1b'"), scenario(2, 27, "", 5, "")));
		assertEquals(2, runs(1));
		assertEquals(1, runs(2));
		// The empty block drops group 1; the asserts expect only scenario 2 to run again.
		block(13);
		assertEquals(2, runs(2));
		block(14, group(1, started, stopped));
		assertEquals(3, runs(1));
		// After the state is forced to DISABLED and a tick runs, one mark-2 command is left on
		// 101. PROJECT is then applied again before the next test.
		h.inst.get_communicator().set_state(EState.DISABLED);
		tick();
		assertEquals(1, runs(2));
		h.project(PROJECT.replace('\'', '"'));
	}

	@Test
	public void block_downloaded_runs_and_group_stop_start_reasons_fire() throws Exception {
		// Clears the local groups with timestamp 39 so the server's blocks, stamped 40 and 41, are
		// newer.
		block(39);
		String groups = ",'SCENARIO_GROUPS':[" + group(15, scenario(25, 26, ""), scenario(26, 27, "")) + "]}";
		server.scenarios = JsonWObject.parse(("{'TIMESTAMP':40" + groups).replace('\'', '"'));
		server.inform(server.timestamps());
		until(() -> 40 == h.inst.get_config().get_scenarios_block().get_timestamp());
		tick();
		// The string joins the two counts: "10" means scenario 25 ran once and scenario 26 not at
		// all.
		assertEquals("10", "" + runs(25) + runs(26));
		// a second block: the running one stops while it downloads, then the downloaded one runs
		server.scenarios = JsonWObject.parse(("{'TIMESTAMP':41" + groups).replace('\'', '"'));
		server.inform(server.timestamps());
		until(() -> 41 == h.inst.get_config().get_scenarios_block().get_timestamp());
		tick();
		assertEquals("21", "" + runs(25) + runs(26));
		// restart: a new controller on the working folder's files starts the restored group
		Harness restarted = new Harness("");
		for(String name : new String[] {"config.properties", "project.dat", "scenarios.dat"}) {
			Files.copy(new File(h.dir, name).toPath(), new File(restarted.dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		h.stop();
		h = restarted.start(PORT);
		login();
		tick();
		assertEquals("10", "" + runs(25) + runs(26));
		// Leaves the server holding no scenarios block and informs the controller of a scenarios
		// timestamp of 0.
		server.scenarios = null;
		server.inform(JsonWObject.parse("{\"SCENARIOS_TIMESTAMP\":0}"));
	}

	@Test
	public void group_applied_by_local_client_starts_and_replaces() throws Exception {
		block(16);
		String started = scenario(23, 26, ""), stopped = scenario(24, 27, "");
		// Sent as a local client request, with the session id from login().
		h.request(EProtocolCode.SCENARIO_GROUP_APPLY, body("{'SCENARIO_GROUP':" + group(14, started, stopped) + "}"));
		tick();
		assertEquals("10", "" + runs(23) + runs(24));
		// Only scenario 24 changes (one more param pair). The asserts expect 23 to run again and
		// 24 to run once.
		h.request(EProtocolCode.SCENARIO_GROUP_APPLY, body("{'SCENARIO_GROUP':" + group(14, started, scenario(24, 27, "", 5, "")) + "}"));
		tick();
		assertEquals("21", "" + runs(23) + runs(24));
	}

	@Test
	public void time_reason_at_start_and_repeats() throws Exception {
		// The day before is set first, so the block is installed before midnight.
		clock("02.06.2030 23:59:00");
		block(20, group(2, scenario(3, 1, "03:00/00:10"), scenario(29, 1, "03")));
		// After midnight scenario 29 has not run, and the asserts then expect scenario 3 at
		// 03:00:10 and 03:10:10 but not at 03:05:10.
		clock("03.06.2030 00:00:10");
		assertEquals(0, runs(29));
		clock("03.06.2030 02:58:00");
		clock("03.06.2030 03:00:10");
		assertEquals(1, runs(3));
		clock("03.06.2030 03:05:10");
		assertEquals(1, runs(3));
		clock("03.06.2030 03:10:10");
		assertEquals(2, runs(3));
	}

	@Test
	public void button_reason_by_launcher_execute_and_driver_button() throws Exception {
		block(21, group(3, scenario(4, 3, "101,40"), scenario(27, 3, "106,2,1")));
		// The server informs a command for 101 with NUM 40. Below, the same command is sent as a
		// local COMMAND request; each must run scenario 4 once.
		server.inform(JsonWObject.parse("{'LOCATIONS':[{'ID':1,'DEVICES':[{'ID':101,'COMMANDS':[{'ID':7,'TYPE_ID':7,'DEVICE_ID':101,'NUM':40,'PARAM':'','TIMESTAMP':1}]}]}]}".replace('\'', '"')));
		tick();
		assertEquals(1, runs(4));
		h.request(EProtocolCode.COMMAND, body("{'LOCATION_ID':1,'TYPE_ID':7,'DEVICE_ID':101,'NUM':40,'PARAM':''}"));
		tick();
		assertEquals(2, runs(4));
		standin.events.add("BUTTON 2 1");
		// The event is read only during an inquiry of 106, which completes on its own thread, so
		// the count is polled with until().
		h.inst.get_config().get_project().get_device(106).inquiry_request(false);
		until(() -> 1 == runs(27));
		tick();
		assertEquals("21", "" + runs(4) + runs(27));
	}

	@Test
	public void event_reason_by_a_device_execute() throws Exception {
		block(32, group(16, scenario(28, 19, "106")));
		// The event is delivered the same way as the button event: queued on StandinDevice, then
		// read during an inquiry of 106.
		standin.events.add("EXECUTE 3");
		h.inst.get_config().get_project().get_device(106).inquiry_request(false);
		until(() -> 1 == runs(28));
		tick();
		assertEquals(1, runs(28));
	}

	@Test
	public void controller_reason_offline_and_online() throws Exception {
		Communicator communicator = h.inst.get_communicator();
		block(22, group(4, scenario(5, 15, "OF,1")));
		server.stop();
		// The server is stopped, but the asserts expect no run from the state change alone.
		until(() -> EState.OFFLINE == communicator.get_state());
		tick();
		assertEquals(0, runs(5));
		// as if the server had been away for 2 minutes (the offline time is read from the real clock)
		Field offline = Communicator.class.getDeclaredField("offline_timestamp");
		offline.setAccessible(true);
		offline.setLong(communicator, System.currentTimeMillis() - 120000);
		tick();
		assertEquals(1, runs(5));
		// A new Server on the same port and folder; it stays in the shared field for the following
		// tests.
		server = new Server(PORT, folder.getPath());
		until(() -> EState.ONLINE == communicator.get_state());
		tick();
		assertEquals(2, runs(5));
	}

	@Test
	public void device_state_reason_when_data_is_old() throws Exception {
		// Data is stored at 10:00:00. Two minutes later scenario 6 has run once, and another tick
		// must not run it again.
		clock("01.01.2000 10:00:00");
		feed(103, 19, true);
		block(23, group(5, scenario(6, 16, "F,1"), scenario(30, 16, "O,1")));
		assertEquals(0, runs(6));
		clock("01.01.2000 10:02:00");
		assertEquals("10", "" + runs(6) + runs(30));
		tick();
		assertEquals(1, runs(6));
		// new data: back online once it has stayed fresh for 30 s
		feed(103, 19, true);
		clock("01.01.2000 10:02:45");
		assertEquals("11", "" + runs(6) + runs(30));
	}

	@Test
	public void int_exec_order_runs_the_scenario_out_of_its_period() throws Exception {
		clock("04.06.2030 10:00:00");
		// a script inform whose condition's device (104, disabled) has stored no measures
		block(24, group(6, scenario(7, 20, "", 36, "23:59"), scenario(31, 14, b64(devices(104, item(1, 3, "25", 0, 16), 0, "") + "}"), 34, "standin.scripts.MeasuresScript,,,S")));
		// Both scenarios are ordered at once, and each must run once even though the clock is
		// outside scenario 7's period.
		server.inform(JsonWObject.parse("{'ORDERS':[{'TYPE_ID':22,'SCENARIO_ID':7},{'TYPE_ID':22,'SCENARIO_ID':31}]}".replace('\'', '"')));
		tick();
		assertEquals("11", "" + runs(7) + runs(31));
	}

	@Test
	public void measures_update_reason_with_condition_and_edge_trigger() throws Exception {
		// With key 16 at 20 the condition "over 25" does not hold, so installing the block runs
		// nothing.
		feed(102, 16, 20f);
		block(25, group(7, scenario(8, 22, "", 14, b64(devices(102, item(1, 3, "25", 0, 16), 0, "") + "}"), 32, "0,0")));
		assertEquals(0, runs(8));
		feed(102, 16, 30f);
		assertEquals(1, runs(8));
		// Staying over 25 (30, then 31) gives no second run. The value must fall back to 20 before
		// 32 runs the scenario again.
		feed(102, 16, 31f);
		assertEquals(1, runs(8));
		feed(102, 16, 20f);
		feed(102, 16, 32f);
		assertEquals(2, runs(8));
		// the devices whose measures are stored change, their number does not
		MeasuresUpdateReason reason = new MeasuresUpdateReason(h.inst, null);
		HashMap<Long, DeviceMeasures> dms = new HashMap<>();
		dms.put(102L, new DeviceMeasures(102, "", 1, new HashMap<>()));
		reason.check_state(1, dms);
		dms = new HashMap<>();
		dms.put(103L, new DeviceMeasures(103, "", 1, new HashMap<>()));
		assertTrue(reason.check_state(1, dms));
	}

	@Test
	public void random_reason_once_a_minute() throws Exception {
		// Five seconds into a minute: the block runs scenario 9 at once, the extra tick must not
		// run it again, and the next minute runs it a second time.
		clock("05.06.2030 04:00:05");
		block(26, group(8, scenario(9, 4, "1/1")));
		assertEquals(1, runs(9));
		tick();
		assertEquals(1, runs(9));
		clock("05.06.2030 04:01:05");
		assertEquals(2, runs(9));
	}

	@Test
	public void periods_at_time_date_range_crontab() throws Exception {
		clock("01.06.2030 04:00:05");
		// The digit strings list the counts of marks 10 to 13 in order. clock() may move time
		// backwards, as from 05:29:05 to 00:30:05 on 02.06.
		block(27, group(9, scenario(10, 4, "1/1", 36, "05:30"), scenario(11, 4, "1/1", 6, "05:00 01.06.2030-06:00 01.06.2030"),
				scenario(12, 4, "1/1", 7, "05:00-05:45 0000010 * 6 2030"), scenario(13, 4, "1/1", 7, "23:00-01:00 1111111 1-5 * *")));
		clock("01.06.2030 05:30:05");
		assertEquals("1110", "" + runs(10) + runs(11) + runs(12) + runs(13));
		clock("02.06.2030 05:29:05");
		assertEquals("1110", "" + runs(10) + runs(11) + runs(12) + runs(13));
		clock("02.06.2030 00:30:05");
		assertEquals("1111", "" + runs(10) + runs(11) + runs(12) + runs(13));
		clock("09.06.2030 00:31:05");
		assertEquals("1111", "" + runs(10) + runs(11) + runs(12) + runs(13));
		clock("09.06.2030 05:30:05");
		assertEquals("2111", "" + runs(10) + runs(11) + runs(12) + runs(13));
	}

	@Test
	public void measures_conditions_and_or_formula() throws Exception {
		// items needs key 16 of 102 over 25; items2 pairs MID 2 with key 19 of 103 and value 1.
		String items = item(1, 3, "25", 0, 16), items2 = item(2, 1, "1", 0, 19);
		String formula = ",'FORMULAS':[{'MID':3,'CONDITION_TYPE_ID':3,'VALUE1':'40','VALUE2':'','LOCK':false,'TEXT':'" + Base64.getEncoder().encodeToString("ID01 + ID02 * 10".getBytes()) + "'}]}";
		// ID01 over 25, set back under 24.5
		String lock = ",'FORMULAS':[{'MID':4,'CONDITION_TYPE_ID':3,'VALUE1':'25','VALUE2':'','LOCK':false,'LOCK_VALUE':'0.5','TEXT':'" + Base64.getEncoder().encodeToString("ID01".getBytes()) + "'}]}";
		feed(102, 16, 20f);
		// Key 19 starts false and key 17 at 1, so the formula gives 20 + 1*10 = 30, and later 30 +
		// 1*10 = 40, which is not over 40.
		feed(103, 19, false, 17, 1);
		block(28, group(10, scenario(14, 22, "", 14, b64(devices(102, items, 103, items2) + "}"), 32, "0,0"),
				scenario(15, 22, "", 2, b64(devices(102, items, 103, items2) + "}"), 32, "0,0"),
				scenario(16, 22, "", 14, b64(devices(102, item(1, 0, "", 0, 16), 103, item(2, 0, "", 0, 17)) + formula), 32, "0,0"),
				scenario(33, 22, "", 14, b64(devices(102, item(1, 0, "", 0, 16), 0, "") + lock), 32, "0,0")));
		assertEquals("0000", "" + runs(14) + runs(15) + runs(16) + runs(33));
		feed(102, 16, 30f);
		// Raising 102 to 30 satisfies only 102's item, and just scenarios 15 and 33 run.
		assertEquals("0101", "" + runs(14) + runs(15) + runs(16) + runs(33));
		// With key 19 true and key 17 at 2, the formula gives 30 + 2*10 = 50, over 40, and
		// scenarios 14 and 16 run as well.
		feed(103, 19, true, 17, 2);
		assertEquals("111", "" + runs(14) + runs(15) + runs(16));
		// 24.8 is not under 24.5, so reaching 26 afterwards does not run scenario 33 a second
		// time.
		feed(102, 16, 24.8f);
		feed(102, 16, 26f);
		assertEquals(1, runs(33));
	}

	@Test
	public void measures_analyze_last_value_delta_timelife() throws Exception {
		clock("06.06.2030 12:00:00");
		// Key 16 moves 20 → 30 → 31 and key 22 moves 1000 → 1003 → 1010. The asserts expect
		// scenario 32 only after the step of 7, and scenario 19 only once the clock moves 5
		// minutes on.
		feed(102, 16, 20f, 22, 1000L);
		block(29, group(11, scenario(17, 22, "", 14, b64(devices(102, item(1, 3, "25", 1, 16), 0, "") + "}"), 32, "0,0"),
				scenario(18, 22, "", 14, b64(devices(102, item(1, 3, "5", 3, 16), 0, "") + "}"), 32, "0,0"),
				scenario(19, 22, "", 14, b64(devices(102, item(1, 3, "90", 2, 16), 0, "") + "}"), 32, "0,0"),
				scenario(32, 22, "", 14, b64(devices(102, item(1, 3, "5", 3, 22), 0, "") + "}"), 32, "0,0")));
		feed(102, 16, 30f, 22, 1003L);
		assertEquals("0100", "" + runs(17) + runs(18) + runs(19) + runs(32));
		feed(102, 16, 31f, 22, 1010L);
		assertEquals("1101", "" + runs(17) + runs(18) + runs(19) + runs(32));
		clock("06.06.2030 12:05:00");
		assertEquals("1111", "" + runs(17) + runs(18) + runs(19) + runs(32));
	}

	@Test
	public void common_trigger_waits_and_repeats() throws Exception {
		// After the value crosses 25 at 12:00, the runs come at 12:01:10, 12:02:20 and 12:03:30,
		// and none by 12:05:30.
		clock("07.06.2030 12:00:00");
		feed(102, 16, 20f);
		block(30, group(12, scenario(20, 22, "", 14, b64(devices(102, item(1, 3, "25", 0, 16), 0, "") + "}"), 32, "60,1,60,60,0")));
		feed(102, 16, 30f);
		assertEquals(0, runs(20));
		clock("07.06.2030 12:01:10");
		assertEquals(1, runs(20));
		clock("07.06.2030 12:02:20");
		assertEquals(2, runs(20));
		clock("07.06.2030 12:03:30");
		assertEquals(3, runs(20));
		clock("07.06.2030 12:05:30");
		assertEquals(3, runs(20));
	}

	@Test
	public void conditions_without_data_keep_the_scenario_from_running() throws Exception {
		clock("08.06.2030 08:00:05");
		// 104 is disabled and 105 is never fed in this class, so neither condition has data to
		// check.
		block(31, group(13, scenario(21, 4, "1/1", 14, b64(devices(104, item(1, 3, "25", 0, 16), 0, "") + "}")),
				scenario(22, 4, "1/1", 14, b64(devices(105, item(1, 3, "25", 0, 16), 0, "") + "}"))));
		assertEquals(0, runs(21));
		assertEquals(0, runs(22));
	}
}
