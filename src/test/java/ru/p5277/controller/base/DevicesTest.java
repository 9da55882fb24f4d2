/*
 * Integration tests that run a whole controller through Harness against StandinDevice endpoints on
 * local ports 17001 to 17004 and, in some tests, a separate Server. start launches the devices,
 * then the harness with an optional serial and key, loads a project and logs in for a session id
 * that the local requests carry. Helpers poll conditions, read datashot measures, build echoes
 * through Data.append, and send commands and orders over the local protocol. After each test the
 * harness and devices are stopped.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.EventEvent;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.commands.Command;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import standin.devices.StandinDevice;
import standin.server.JsonWObject;
import standin.server.Server;

// Device jobs (issue 5) on example/project.json with the stand-in devices and drivers on loopback.
public class DevicesTest {
	private static final String EXAMPLE = read("example/project.json");
	private Harness h;
	private long session;
	private InformEventHandler me_handler = null;
	/**
	 * At 5277 the harness gets a serial and key and start logs in; tests that open their own
	 * Server set another port before start, which skips both.
	 */
	private int server_port = 5277;
	private final StandinDevice tcp = new StandinDevice("T", "TEMPERATURE=21.5", "STATE=0");
	private final StandinDevice udp = new StandinDevice("U", "HUMIDITY=40");
	/**
	 * The gateway answers for child C1 under address "1", which is registered before the gateway
	 * starts.
	 */
	private final StandinDevice gw = new StandinDevice("GW1");
	private final StandinDevice child = new StandinDevice("C1", "TEMPERATURE=19.0");

	private static String read(String l_file) {
		try {
			return new String(Files.readAllBytes(Paths.get(l_file)), StandardCharsets.UTF_8);
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private Project start(String l_config, String l_project) throws Exception {
		tcp.start(17001);
		udp.start(17002);
		gw.children.put("1", child);
		gw.start(17003);
		h = new Harness((5277 == server_port ? "serial=1\nkey=k\n" : "") + l_config).start(server_port);
		h.inst.set_me_handler(me_handler);
		Project project = h.project(l_project);
		if(5277 == server_port) {
			wObject login = new wObject();
			login.add(new wNumber(wDict.SERIAL, 1L));
			// The login hash comes from Config.get_hash, so it matches the key k written into the
			// config.
			login.add(new wBytes(wDict.HASH, h.inst.get_config().get_hash()));
			session = h.request(EProtocolCode.LOGIN, login).get_body().get(wDict.SESSION_ID).getLong();
		}
		return project;
	}

	@After
	public void stop() throws Exception {
		if(null != h) h.stop();
		tcp.stop();
		udp.stop();
		gw.stop();
	}

	private static void await(Callable<Boolean> l_condition) throws Exception {
		boolean done;
		// The condition is checked up to 101 times with 100 ms sleeps in between, about 10 s, and
		// the last result must be true.
		for(int i = 0; !(done = l_condition.call()) && i < 100; i++) Thread.sleep(100);
		assertTrue(done);
	}

	private static ENetworkStatus status(Device l_device) {
		return l_device.get_datashot().get_network_status();
	}

	private static Object measure(Device l_device, int l_key) {
		return l_device.get_datashot().get_measures().get(l_key);
	}

	private String echo() throws Exception {
		wObject body = new wObject();
		// A fresh Data whose set_informed is never called, so repeated echoes keep showing the
		// same pending items.
		new Data(h.inst).append(body);
		return body.toJSON(wDict.ACTION);
	}

	private void local(EProtocolCode l_code, String l_json) throws Exception {
		// Only the low 16 bits of the response code are compared with OK.
		assertEquals(EProtocolCode.OK.get_id(), h.request(l_code, JsonWObject.parse("{\"SESSION_ID\":" + session + "," + l_json + "}")).get_code() & 0xFFFF);
	}

	private void command(long l_device, ECommandType l_type, int l_channel, String l_hex) throws Exception {
		local(EProtocolCode.COMMAND, "\"LOCATION_ID\":1,\"DEVICE_ID\":" + l_device + ",\"TYPE_ID\":" + l_type.get_id() + ",\"NUM\":" + l_channel + ",\"PARAM\":\"" + l_hex + "\"");
	}

	private void order(long l_device, EControllerOrderType l_type, String l_more) throws Exception {
		// SN equals the type id, so assertions can look for matching pairs such as
		// "TYPE_ID":7,"SN":7.
		local(EProtocolCode.CNTR_ORDER, "\"DEVICE_ID\":" + l_device + ",\"TYPE_ID\":" + l_type.get_id() + ",\"SN\":" + l_type.get_id() + l_more);
	}

	private static Boolean result(Device l_device, ECommandType l_type, int l_channel) {
		for(Command command : l_device.get_commands_container().get_commands_copy()) {
			// Returns the result of the first command with this type and channel, or null if there
			// is none or it is still pending.
			if(l_type == command.get_type() && l_channel == command.get_channel_num()) return command.get_result();
		}
		return null;
	}

	@Test
	public void polling_tcp_udp_and_no_interface() throws Exception {
		Project project = start("", EXAMPLE);
		Device d_tcp = project.get_devices().get(11L), d_udp = project.get_devices().get(12L), d_none = project.get_devices().get(13L);
		await(() -> ENetworkStatus.OK == status(d_tcp) && ENetworkStatus.OK == status(d_udp) && ENetworkStatus.OK == status(d_none));
		assertEquals(21.5f, measure(d_tcp, EMeasureType.TEMPERATURE.get_id()));
		assertEquals(40, measure(d_udp, EMeasureType.HUMIDITY.get_id()));
		assertEquals(20.0f, measure(d_none, EMeasureType.TEMPERATURE.get_id()));
		// A button event is queued on the device and a poll is forced, so pull_button_events(2, 1)
		// can see it.
		tcp.events.add("BUTTON 2 1");
		d_tcp.inquiry_request(false);
		await(() -> d_tcp.pull_button_events(2, 1));
		assertTrue(echo().contains("{\"TYPE_ID\":16,\"VALUE\":\"21.5\"},{\"TYPE_ID\":19,\"VALUE\":\"false\"}"));
		// The same data is fetched over the protocol with CNTR_DATA_GET; humidity 40 must be in
		// it.
		String data = h.request(EProtocolCode.CNTR_DATA_GET, JsonWObject.parse("{\"SESSION_ID\":" + session + ",\"ID\":1}")).get_body().toJSON(wDict.ACTION);
		assertTrue(data.contains("{\"TYPE_ID\":17,\"VALUE\":\"40\"}"));
	}

	@Test
	public void a_device_that_stops_answering_reports_it_in_the_next_echo() throws Exception {
		// The port is set before start, so this run uses the server and has no local login.
		Server server = new Server(server_port = 25378, "example");
		try {
			Device d = start("", EXAMPLE).get_devices().get(11L);
			// the echo that delivers the first data comes at once, not after the heartbeat sleep
			await(() -> {h.inst.get_communicator().force(); return ENetworkStatus.OK == status(d) && d.get_datashot().is_informed();});
			// With its endpoint stopped, the forced poll must report UNREACHABLE to the server.
			tcp.stop();
			d.inquiry_request(false);
			await(() -> server.received("{\"TYPE_ID\":3,\"VALUE\":" + ENetworkStatus.UNREACHABLE.get_id() + "}],\"ARCH_MEASURES\":[],\"EVENTS\":[],\"ID\":11}"));
			// The restarted device has a new temperature, and the next report carries status 0
			// with 22.5.
			tcp.set("TEMPERATURE", "22.5");
			tcp.start(17001);
			d.inquiry_request(false);
			await(() -> server.received("{\"TYPE_ID\":3,\"VALUE\":0},{\"TYPE_ID\":16,\"VALUE\":\"22.5\"}"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void commands_timer_cancel_and_mode() throws Exception {
		Project project = start("", EXAMPLE);
		Device d = project.get_devices().get(11L), d_none = project.get_devices().get(13L);
		await(() -> ENetworkStatus.OK == status(d) && ENetworkStatus.OK == status(d_none));
		command(11, ECommandType.TURN_ON, 0, "");
		// The next await checks that the SET_VALUE on device 13 shows up as a voltage of 230.5.
		command(13, ECommandType.SET_VALUE, 0, "3233302E35");
		await(() -> Boolean.TRUE.equals(measure(d, EMeasureType.STATE.get_id())) && Double.valueOf(230.5).equals(measure(d_none, EMeasureType.VOLTAGE.get_id())));
		assertTrue(echo().contains("\"RESULT\":true,\"NUM\":0,\"SOURCE_ID\":"));
		command(11, ECommandType.SET_TIMER, 1, "01000000000000000064");
		await(() -> tcp.received.contains("EXEC TURN_OFF 1"));
		// The timer on channel 1 must lead to TURN_ON 1 and then TURN_OFF 1, in exactly this order
		// after the earlier commands.
		assertEquals(Arrays.asList("EXEC TURN_ON 0", "EXEC SET_TIMER 1 01000000000000000064", "EXEC TURN_ON 1", "EXEC TURN_OFF 1"), tcp.received);
		// Loading the project again gives a new Device 11, so the later checks use d2.
		Device d2 = h.project(EXAMPLE).get_devices().get(11L);
		await(() -> ENetworkStatus.OK == status(d2));
		// a schedule's end goes with it: cancelled (2), overridden by a command (3; 4 as from the server) or rescheduled (5)
		for(int channel = 2; channel <= 5; channel++) command(11, ECommandType.SET_TIMER, channel, "01000005DC00000001F4");
		// All four timers must be accepted before they are cancelled, overridden or rescheduled.
		await(() -> IntStream.rangeClosed(2, 5).allMatch(l_channel -> Boolean.TRUE.equals(result(d2, ECommandType.SET_TIMER, l_channel))));
		command(11, ECommandType.CANCEL, 2, "");
		command(11, ECommandType.TURN_ON, 3, "");
		d2.add_commands(Arrays.asList(new Command(h.inst, ECommandSource.CLIENT, ECommandType.TURN_ON, 11, 4, null, 0)));
		d2.schedule(new Command(h.inst, ECommandSource.CLIENT, ECommandType.SET_TIMER, 11, 5, Utils.parseHexBinary("0100FFFFFF0800000000"), 0));
		// After 2.5 s no channel from 2 to 5 may have been switched off, and channel 2 must never
		// have been switched on.
		Thread.sleep(2500);
		assertFalse(tcp.received.contains("EXEC TURN_ON 2"));
		for(int channel = 2; channel <= 5; channel++) assertFalse(tcp.received.contains("EXEC TURN_OFF " + channel));
		// After SET_MODE 03, TURN_OFF must fail with a false result and never reach the device.
		command(11, ECommandType.SET_MODE, 0, "03");
		command(11, ECommandType.TURN_OFF, 0, "");
		await(() -> Boolean.FALSE.equals(result(d2, ECommandType.TURN_OFF, 0)));
		assertFalse(tcp.received.contains("EXEC TURN_OFF 0"));
	}

	@Test
	public void orders_to_a_device_behind_the_gateway() throws Exception {
		// Adds gateway 22 behind gateway 21 with no owner interface; the last step of the test
		// uses it.
		Project project = start("", EXAMPLE.replace("\"GATEWAYS\": [", "\"GATEWAYS\": [{\"ID\": 22, \"VENDOR_ID\": 30583, \"DEVICE_ID\": 1, \"TYPE_ID\": 1, \"GATEWAY_ID\": 21,"
				+ " \"OWNER_IFACE_ID\": null, \"COMMENT\": \"\", \"PARAMS\": [], \"IFACE\": {\"IFACE_TYPE_ID\": 2, \"IFACE_NUM\": 0, \"PARAMS\": []}},"));
		Device d = project.get_devices().get(16L);
		await(() -> ENetworkStatus.OK == status(d));
		child.set("TEMPERATURE", "18.5");
		// The child's new value must arrive through an INQUIRE order.
		order(16, EControllerOrderType.INQUIRE, "");
		await(() -> Float.valueOf(18.5f).equals(measure(d, EMeasureType.TEMPERATURE.get_id())));
		order(16, EControllerOrderType.INFO, "");
		order(16, EControllerOrderType.CONFIGURATION_GET, "");
		order(16, EControllerOrderType.CONFIGURATION_SET, ",\"ITEMS\":[{\"ID\":2,\"NAME\":\"p\",\"VALUE\":\"new\",\"DATA\":\"\",\"REGEX\":\"\",\"READ_ONLY\":false,\"UPDATED\":true}]");
		order(16, EControllerOrderType.DISCOVERY, "");
		order(16, EControllerOrderType.RESTART, "");
		order(16, EControllerOrderType.RESET, "");
		order(16, EControllerOrderType.FULL_RESET, "");
		// The configuration change and the three restart and reset orders must all reach the
		// child.
		await(() -> child.received.containsAll(Arrays.asList("CONF 2=new", "RESTART", "RESET", "FULL_RESET")));
		await(() -> echo().contains("\"UID\":\"C1\""));
		String echo = echo();
		// CONFIGURATION_GET must report the value written by CONFIGURATION_SET.
		assertTrue(echo.contains("{\"TYPE_ID\":0,\"ID\":2,\"NAME\":\"param 2\",\"VALUE\":\"new\""));
		assertTrue(echo.contains("\"TYPE_ID\":9,\"SN\":9,\"LANG_ID\":0,\"DEVICE_ID\":16,\"RESULT_ID\":0,\"ITEMS\":[{\"TYPE_ID\":0,\"ID\":1,\"NAME\":\"param 1\",\"VALUE\":\"standin\""));
		// a gateway behind it whose owner interface is not given
		local(EProtocolCode.CNTR_ORDER, "\"GATEWAY_ID\":22,\"TYPE_ID\":" + EControllerOrderType.INFO.get_id() + ",\"SN\":1");
		// An INFO order to the inner gateway must leave it initialized.
		await(() -> project.get_gateways().get(22L).is_initialized());
	}

	@Test
	public void orders_to_a_directly_connected_device_run_once_beside_a_pending_command() throws Exception {
		Project project = start("", EXAMPLE);
		await(() -> ENetworkStatus.OK == status(project.get_devices().get(11L)) && ENetworkStatus.OK == status(project.get_devices().get(12L)));
		command(11, ECommandType.SWITCH, 0, "");
		order(11, EControllerOrderType.INFO, "");
		order(11, EControllerOrderType.RESTART, "");
		order(12, EControllerOrderType.CONFIGURATION_GET, "");
		// The INFO and RESTART orders to device 11 run next to a pending SWITCH command, and
		// device 12 answers CONFIGURATION_GET.
		await(() -> tcp.received.contains("RESTART") && echo().contains("\"UID\":\"T\"")
				&& echo().contains("\"TYPE_ID\":7,\"SN\":7,\"LANG_ID\":0,\"DEVICE_ID\":12,\"RESULT_ID\":0,\"ITEMS\":[{\"TYPE_ID\":0,\"ID\":1,\"NAME\":\"param 1\""));
		await(() -> Boolean.TRUE.equals(result(project.get_devices().get(11L), ECommandType.SWITCH, 0)));
		// Sorted, the device must have received exactly one SWITCH and one RESTART, so neither was
		// repeated.
		assertEquals(Arrays.asList("EXEC SWITCH 0", "RESTART"), tcp.received.stream().sorted().collect(Collectors.toList()));
	}

	@Test
	public void firmware_update_from_the_server() throws Exception {
		Server server = new Server(server_port = 25377, "example");
		try {
			Device d = start("", EXAMPLE).get_devices().get(16L);
			await(() -> EState.ONLINE == h.inst.get_communicator().get_state() && ENetworkStatus.OK == status(d));
			byte[] firmware = "standin firmware 2.0".getBytes(StandardCharsets.UTF_8);
			// Two firmware orders: one for device 16 with the id returned by server.put, one for
			// device 99, which does not exist.
			wObject inform = JsonWObject.parse("{\"ORDERS\":[{\"TYPE_ID\":6,\"SN\":7,\"DEVICE_ID\":16,\"ID\":" + server.put(firmware) + ",\"LENGTH\":" + firmware.length + "},"
					+ "{\"TYPE_ID\":6,\"SN\":8,\"DEVICE_ID\":99,\"ID\":1,\"LENGTH\":1}]}");
			// Each order gets a CRC field before the server sends the inform.
			for(wObject w_order : inform.get(wDict.ORDERS).getItems()) w_order.add(new wBytes(wDict.CRC, new byte[] {0x12, 0x34}));
			server.inform(inform);
			// The child must hold the exact firmware bytes, and the server must then get a report
			// with progress 100.
			await(() -> Arrays.equals(firmware, child.firmware));
			await(() -> server.received("\"TYPE_ID\":6,\"SN\":7,\"LANG_ID\":0,\"DEVICE_ID\":16,\"RESULT_ID\":0,\"PROGRESS\":100"));
			// an unknown device is answered
			await(() -> server.received("\"TYPE_ID\":6,\"SN\":8,\"LANG_ID\":0,\"RESULT_ID\":" + EProcResult.INVALID_DATA.get_id() + "}"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void pushed_data_and_unknown_child() throws Exception {
		Project project = start("", EXAMPLE);
		Device d_udp = project.get_devices().get(12L), d_child = project.get_devices().get(16L);
		await(() -> ENetworkStatus.OK == status(d_udp) && ENetworkStatus.OK == status(d_child));
		// Unrequested pushes arrive from the UDP device and the gateway; C9 is a child the gateway
		// does not know.
		udp.pushes.add("TEMPERATURE=30.5");
		gw.pushes.add("C1 TEMPERATURE=31.5");
		gw.pushes.add("C9 TEMPERATURE=1.0");
		await(() -> Float.valueOf(30.5f).equals(measure(d_udp, EMeasureType.TEMPERATURE.get_id())) && Float.valueOf(31.5f).equals(measure(d_child, EMeasureType.TEMPERATURE.get_id())));
		// The echo must contain an entry of type 10 naming C9 but not C1, which is known.
		await(() -> echo().contains("\"TYPE_ID\":10,"));
		assertTrue(echo().contains("C9"));
		assertFalse(echo().contains("C1\""));
	}

	@Test
	public void extrascan_polls_a_device_with_news_at_once() throws Exception {
		AtomicInteger touch_ms = new AtomicInteger(0);
		// A TOUCH request is held back by touch_ms before it is answered, which slows each scan
		// pass.
		StandinDevice es = new StandinDevice("E", "TEMPERATURE=10.0") {
			public String answer(String l_request) {
				if("TOUCH".equals(l_request.trim())) LockSupport.parkNanos(touch_ms.get() * 1000000L);
				return super.answer(l_request);
			}
		}.start(17004);
		try {
			Device d = start("extrascan=true\n", EXAMPLE).get_devices().get(17L);
			await(() -> ENetworkStatus.OK == status(d));
			es.set("TEMPERATURE", "11.0");
			await(() -> Float.valueOf(11.0f).equals(measure(d, EMeasureType.TEMPERATURE.get_id())));
			// a scan pass that leaves less than 20 ms of its period
			touch_ms.set(85);
			// A few slow passes run before the next change, which must still be picked up.
			Thread.sleep(1000);
			es.set("TEMPERATURE", "12.0");
			await(() -> Float.valueOf(12.0f).equals(measure(d, EMeasureType.TEMPERATURE.get_id())));
		} finally {
			es.stop();
		}
	}

	@Test
	public void server_bridge_both_ways() throws Exception {
		Device d = start("", EXAMPLE).get_devices().get(18L);
		// Bridge device 18 must send its POLL to the server as an order of type 12.
		await(() -> echo().contains("\"TYPE_ID\":12,\"SN\":0,\"LANG_ID\":0,\"DEVICE_ID\":18,\"DATA\":\"POLL"));
		// A SERVER_BRIDGE order carries data back to the device, and the data must show up as a
		// measure.
		order(18, EControllerOrderType.SERVER_BRIDGE, ",\"DATA\":\"{\\\"TEMPERATURE\\\":22.5}\"");
		await(() -> Float.valueOf(22.5f).equals(measure(d, EMeasureType.TEMPERATURE.get_id())));
	}

	@Test
	public void by_client_measures_go_to_the_handler() throws Exception {
		HashMap<Long, HashMap<Integer, Object>> events = new HashMap<>();
		// The handler keeps the latest measures for each device id under a lock.
		me_handler = new InformEventHandler() {
			public void measures_event(long l_device_id, HashMap<Integer, Object> l_measures) {synchronized(events) {events.put(l_device_id, l_measures);}}
			public wObject pnp_event(c5277_interfaces.PnPInfo l_info) {return null;}
		};
		// The controller's TYPE_ID in the project is changed from 1 to 10 for this test.
		Project project = start("", EXAMPLE.replace("\"SERIAL\": 1, \"TYPE_ID\": 1", "\"SERIAL\": 1, \"TYPE_ID\": 10"));
		await(() -> {synchronized(events) {return events.containsKey(11L) && events.containsKey(13L);}});
		assertEquals(21.5f, events.get(11L).get(EMeasureType.TEMPERATURE.get_id()));
		tcp.stop();
		project.get_devices().get(11L).inquiry_request(false);
		// After the device stops, the handler must get NETWORK_STATUS UNREACHABLE for device 11.
		await(() -> {synchronized(events) {return Integer.valueOf(ENetworkStatus.UNREACHABLE.get_id()).equals(events.get(11L).get(EIntMeasureType.NETWORK_STATUS.get_id()));}});
	}

	@Test
	public void scenario_launcher_and_blocker() throws Exception {
		Project project = start("", EXAMPLE);
		Device launcher = project.get_devices().get(14L), blocker = project.get_devices().get(15L);
		await(() -> ENetworkStatus.OK == status(launcher) && ENetworkStatus.OK == status(blocker));
		command(15, ECommandType.TURN_ON, 2, "");
		// Turning on channel 2 of device 15 stores "2" in a config variable whose name carries the
		// device id 15 in hex.
		assertEquals("2", h.inst.get_config().read_var("channel_states_0x000000000000000F"));
		blocker.inquiry_request(false);
		// The measure key carries the channel in its top byte: (2 << 24) | CNTR_PORT id.
		assertEquals(true, measure(blocker, (2 << 24) | EMeasureType.CNTR_PORT.get_id()));
	}

	@Test
	public void licence_limit_after_16_devices() throws Exception {
		StringBuilder devices = new StringBuilder();
		// 18 identical devices with ids 101 to 118.
		for(int id = 101; id <= 118; id++) {
			devices.append(101 == id ? "" : ",").append("{\"ID\":").append(id).append(",\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"TYPE_ID\":1,\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":null,")
					.append("\"COMMENT\":\"\",\"NAME\":\"N\",\"ICON\":\"default\",\"PLACE_ID\":null,\"DISABLED\":false,\"PARAMS\":[]}");
		}
		Project project = start("", "{\"TIMESTAMP\":1,\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":0},\"GATEWAYS\":[],"
				+ "\"DEVICE_TYPES\":[{\"ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],"
				+ "\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"L\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[],\"DEVICES\":[" + devices + "]}]}");
		// Devices 101 to 116 must be polled normally, and 117 and 118 must be marked LIMIT.
		await(() -> ENetworkStatus.OK == status(project.get_devices().get(116L)) && ENetworkStatus.LIMIT == status(project.get_devices().get(117L)));
		assertEquals(ENetworkStatus.LIMIT, status(project.get_devices().get(118L)));
		// No measures may be logged for the limited device 117.
		assertFalse(h.logged("Device [117]7777:0001 N, measures"));
	}

	@Test
	public void a_worker_outlives_a_failing_disconnect() throws Exception {
		Project project = start("", EXAMPLE);
		AtomicInteger disconnects = new AtomicInteger(0);
		// A device whose disconnect always throws.
		Device d = new Device(h.inst, project, null, JsonWObject.parse("{\"ID\":99,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"TYPE_ID\":1,\"GATEWAY_ID\":null,"
				+ "\"OWNER_IFACE_ID\":null,\"COMMENT\":\"\",\"NAME\":\"N\",\"ICON\":\"default\",\"PLACE_ID\":null,\"DISABLED\":false,\"PARAMS\":[]}"), new HashMap<>()) {
			public EProcResult disconnect(boolean l_silent) {
				disconnects.incrementAndGet();
				throw new IllegalStateException("disconnect");
			}
		};
		// the first poll of the unreachable device is repeated by the same worker
		new Interrogator(h.inst, "test", null).add_device(d, false);
		// More than one disconnect call means the worker went on polling after the first
		// exception.
		await(() -> 1 < disconnects.get());
	}

	@Test
	public void archive_records_and_events_go_under_their_own_keys() throws Exception {
		HashMap<Integer, Object> measures = new HashMap<>();
		measures.put(EMeasureType.TEMPERATURE.get_id(), 1.5f);
		// A bare datashot with no root instance, serialized without running a controller.
		Datashot datashot = new Datashot(null);
		datashot.add_arch_measures(new ArchEvent(1, false, measures));
		datashot.add_event(new EventEvent(2, false, measures));
		wObject device = new wObject();
		datashot.get_wobj(device);
		String json = device.toJSON(wDict.ACTION);
		// Archive records and events must be under ARCH_MEASURES and EVENTS, each with its own
		// timestamp.
		assertTrue(json.contains("\"ARCH_MEASURES\":[{\"TIMESTAMP\":1,") && json.contains("\"EVENTS\":[{\"TIMESTAMP\":2,"));
	}
}
