/*
 * Exercises the controller's local protocol functions on one instance shared by the whole class.
 * Setup sends a UDP discovery before any project exists, then loads /local/project.json. It logs
 * in over TCP with the SHA-256 of the key and keeps the session id, which the tcp helpers add to
 * every request body. JUnit gives no fixed test order, and project_read_and_apply_survive_restart
 * replaces h and session with a restarted instance, so any test running after it talks to the new
 * one.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;
import standin.server.JsonWObject;

// The phone app's side: every local function on port 15277 through a wprot client on loopback, over TCP and UDP.
public class LocalFunctionsTest {
	/**
	 * The instance reads serial and key from config.properties. Login hashes this key, and
	 * discovery returns it while no project is loaded.
	 */
	private static final String CONFIG = "serial=4660\nkey=abc\n";
	private static Harness h;
	private static wPacket released; // discovery while registered, before a project
	private static wPacket login;
	/**
	 * Session id from the setup login, attached by the tcp helpers; the restart test reassigns it.
	 */
	private static long session;

	@BeforeClass
	public static void start() throws Exception {
		h = new Harness(CONFIG).start(5277);
		// Sent before project() so the reply shows the state without a project that the discovery
		// test checks.
		released = udp(EProtocolCode.CNTR_DISCOVERY, new wObject());
		// Reads the project from the test classpath; a missing resource makes getResource return
		// null and fails setup.
		h.project(new String(Files.readAllBytes(Paths.get(LocalFunctionsTest.class.getResource("/local/project.json").toURI())), "UTF-8"));
		login = h.request(EProtocolCode.LOGIN, login_body("abc"));
		session = login.get_body().get(wDict.SESSION_ID).getLong();
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
	}

	@Test
	public void discovery_answers_over_udp_after_a_malformed_datagram() throws Exception {
		// These values come from the reply in setup. The later discovery, after the project is
		// loaded, carries the project's controller type and comment and no KEY.
		assertEquals(EProtocolCode.OK, code(released));
		assertEquals(4660L, (long)released.get_body().get(wDict.SERIAL).getLong());
		assertEquals(EControllerType.RELEASED.get_id(), (int)released.get_body().get(wDict.TYPE_ID).getInteger());
		assertEquals(15277, (int)released.get_body().get(wDict.PORT).getInteger());
		assertEquals("0.15", released.get_body().get(wDict.VERSION).getString());
		assertEquals("abc", released.get_body().get(wDict.KEY).getString());
		// A single byte that is not a valid packet is sent first. The next discovery still getting
		// an answer shows the UDP listener survived it.
		try(DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(new byte[] {7}, 1, InetAddress.getByName("127.0.0.1"), c5277_instance.CLIENT_PORT));
		}
		wPacket r = udp(EProtocolCode.CNTR_DISCOVERY, new wObject());
		assertEquals(EControllerType.PC.get_id(), (int)r.get_body().get(wDict.TYPE_ID).getInteger());
		assertEquals("flat", r.get_body().get(wDict.COMMENT).getString());
		assertFalse(r.get_body().contains(wDict.KEY));
	}

	@Test
	public void login_echo_logout_over_udp() throws Exception {
		wPacket r = udp(EProtocolCode.LOGIN, login_body("abc"));
		assertEquals(EProtocolCode.OK, code(r));
		wObject s = new wObject();
		// Only the session id goes in, because the udp helper does not add it the way tcp does.
		s.add(new wNumber(wDict.SESSION_ID, r.get_body().get(wDict.SESSION_ID).getLong()));
		assertEquals(EProtocolCode.OK, code(udp(EProtocolCode.ECHO, s)));
		assertEquals(EProtocolCode.OK, code(udp(EProtocolCode.LOGOUT, s)));
		// After LOGOUT the same session must be rejected.
		assertEquals(EProtocolCode.INVALID_SESSION, code(udp(EProtocolCode.ECHO, s)));
	}

	@Test
	public void login_checks_hash_and_sessions_over_tcp() throws Exception {
		List<wObject> locations = login.get_body().get(wDict.LOCATIONS).getItems();
		// Login returns the locations list, and the first entry carries this controller's serial.
		assertEquals(2, locations.size());
		assertEquals(4660L, (long)locations.get(0).get(wDict.SERIAL).getLong());
		// A key one character off hashes differently and is denied.
		assertEquals(EProtocolCode.ACCESS_DENIED, code(h.request(EProtocolCode.LOGIN, login_body("abd"))));
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.ECHO, "{}")));
		// h.request skips the tcp helper, so no SESSION_ID is sent; an unknown id such as 5 is
		// rejected as well.
		assertEquals(EProtocolCode.INVALID_SESSION, code(h.request(EProtocolCode.ECHO, new wObject())));
		assertEquals(EProtocolCode.INVALID_SESSION, code(h.request(EProtocolCode.PROJECT_READ, json("{'SESSION_ID': 5}"))));
	}

	@Test
	public void project_read_and_apply_survive_restart() throws Exception {
		wObject project = tcp(EProtocolCode.PROJECT_READ, "{}").get_body().get(wDict.PROJECT);
		// The read project omits DEVICE_TYPES and the controller's LICENSE. The same object is
		// sent back to PROJECT_APPLY after location 1 is renamed.
		assertFalse(project.contains(wDict.DEVICE_TYPES));
		assertNull(project.get(wDict.CONTROLLER).get(wDict.LICENSE));
		assertTrue(h.inst.get_config().get_limit());
		item(project.get(wDict.LOCATIONS).getItems(), 1).put(new wString(wDict.NAME, "Flat"));
		wObject body = json("{}");
		body.add(project);
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.PROJECT_APPLY, body)));
		long ts = h.inst.get_config().get_project().get_timestamp();
		// A locally applied project gets a negative timestamp, which must survive the restart
		// unchanged.
		assertTrue(ts < 0);
		assertTrue(h.inst.get_config().get_limit());
		// restart: a new controller on the working folder's files
		Harness restarted = new Harness("");
		// Files.copy throws if any of these is missing, so all three must have been written by
		// this point.
		for(String name : new String[] {"config.properties", "project.dat", "scenarios.dat"}) {
			Files.copy(new File(h.dir, name).toPath(), new File(restarted.dir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The old instance stops first so the restarted one can take the same ports.
		h.stop();
		h = restarted.start(5277);
		// A new login is needed because sessions belonged to the stopped instance; tests run after
		// this one use this session.
		session = h.request(EProtocolCode.LOGIN, login_body("abc")).get_body().get(wDict.SESSION_ID).getLong();
		assertEquals(ts, h.inst.get_config().get_project().get_timestamp());
		assertEquals("Flat", h.inst.get_config().get_project().get_locations().get(1L).get_name());
		assertTrue(h.inst.get_config().get_limit());
	}

	@Test
	public void a_project_disabled_before_its_first_poll_stays_disabled() throws Exception {
		// A separate Project, built from the current one's objects and not installed in the
		// config. Enabling and disabling it at once checks that no delayed first poll re-enables
		// it within 300 ms.
		Project project = new Project(h.inst, h.inst.get_config().get_project().get_wobjs(false, true));
		project.enable();
		project.disable();
		Thread.sleep(300);
		assertTrue(project.is_disabled());
	}

	@Test
	public void location_select_and_data_get() throws Exception {
		// With ID 1 selected, location 1 gets its DATA attached, while location 2 lists the serial
		// but no DATA.
		List<wObject> locations = tcp(EProtocolCode.LOCATION_SELECT, "{'ID': 1}").get_body().get(wDict.LOCATIONS).getItems();
		assertEquals(2, locations.size());
		assertEquals(4660L, (long)item(locations, 2).get(wDict.SERIAL).getLong());
		assertEquals(1L, (long)item(locations, 1).get(wDict.DATA).get(wDict.ID).getLong());
		assertFalse(item(locations, 2).contains(wDict.DATA));
		wPacket r = tcp(EProtocolCode.CNTR_DATA_GET, "{'ID': 1}");
		assertEquals(3, r.get_body().get(wDict.DATA).get(wDict.DEVICES).getItems().size());
		// An unknown location id answers ABSENT.
		assertEquals(EProtocolCode.ABSENT, code(tcp(EProtocolCode.CNTR_DATA_GET, "{'ID': 9}")));
	}

	@Test
	public void device_command_is_queued_and_polled() throws Exception {
		// Queues command type 1 for device 12 of location 1. The loop then polls CNTR_DATA_GET
		// every 100 ms, up to 5 s, until the data shows the state entry with TYPE_ID 19 set to
		// true.
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.COMMAND, "{'LOCATION_ID': 1, 'TYPE_ID': 1, 'DEVICE_ID': 12, 'NUM': 0, 'PARAM': ''}")));
		String state = "{\"TYPE_ID\":19,\"VALUE\":\"true\"}";
		String data = "";
		for(int i = 0; i < 50 && !data.contains(state); i++) {
			Thread.sleep(100);
			data = tcp(EProtocolCode.CNTR_DATA_GET, "{'ID': 1}").get_body().toJSON(wDict.ACTION);
		}
		// The last data text is the assertion message, so a failure shows what was seen.
		assertTrue(data, data.contains(state));
		// Device 99 does not exist, so its command answers ABSENT.
		assertEquals(EProtocolCode.ABSENT, code(tcp(EProtocolCode.COMMAND, "{'LOCATION_ID': 1, 'TYPE_ID': 1, 'DEVICE_ID': 99, 'NUM': 2, 'PARAM': ''}")));
	}

	@Test
	public void device_rename_and_move() throws Exception {
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.DEVICE_RENAME, "{'ID': 11, 'NAME': 'Lock', 'COMMENT': 'door'}")));
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.DEVICE_REPLACE, "{'ID': 11, 'PLACE_ID': 2}")));
		// Both changes are checked through a fresh PROJECT_READ, so they must be stored in the
		// project, not only answered OK.
		wObject project = tcp(EProtocolCode.PROJECT_READ, "{}").get_body().get(wDict.PROJECT);
		wObject device = item(item(project.get(wDict.LOCATIONS).getItems(), 1).get(wDict.DEVICES).getItems(), 11);
		assertEquals("Lock", device.get(wDict.NAME).getString());
		assertEquals("door", device.get(wDict.COMMENT).getString());
		assertEquals(2L, (long)device.get(wDict.PLACE_ID).getLong());
		assertEquals(EProtocolCode.ABSENT, code(tcp(EProtocolCode.DEVICE_RENAME, "{'ID': 99, 'NAME': 'x', 'COMMENT': ''}")));
	}

	@Test
	public void scenario_groups_headers_get_apply_delete() throws Exception {
		String empty = "{'ID': 30, 'LOCATION_ID': 1, 'NAME': 'Empty', 'DISABLED': false, 'SCENARIOS': []}";
		// The first apply returns OK and the identical second one returns SENSELESS.
		assertEquals(EProtocolCode.OK, group(empty));
		assertEquals(EProtocolCode.SENSELESS, group(empty));
		// A local apply gives the scenarios block a negative timestamp and writes scenarios.dat to
		// the working folder.
		assertTrue(h.inst.get_config().get_scenarios_block().get_timestamp() < 0);
		assertTrue(new File(h.dir, "scenarios.dat").exists());
		assertEquals(EProtocolCode.OK, group("{'ID': 31, 'LOCATION_ID': 1, 'NAME': 'Full', 'DISABLED': false,"
				+ " 'SCENARIOS': [{'ID': 32, 'DISABLED': false, 'NAME': 'one', 'COMMENT': '', 'PARAMS': []}]}"));
		// Headers carry the name but not the SCENARIOS list; SCENARIO_GROUP_GET returns the full
		// group.
		wObject header = item(tcp(EProtocolCode.SCENARIO_GROUP_HEADERS, "{'LOCATION_ID': 1}").get_body().get(wDict.SCENARIO_GROUPS).getItems(), 30);
		assertEquals("Empty", header.get(wDict.NAME).getString());
		assertFalse(header.contains(wDict.SCENARIOS));
		assertEquals(1, tcp(EProtocolCode.SCENARIO_GROUP_GET, "{'GROUP_ID': 31}").get_body().get(wDict.SCENARIOS).getItems().size());
		// A group that still has scenarios gives NOT_EMPTY. The empty one is deleted, after which
		// GET reports ABSENT.
		assertEquals(EProtocolCode.NOT_EMPTY, code(tcp(EProtocolCode.SCENARIO_GROUP_DELETE, "{'GROUP_ID': 31}")));
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.SCENARIO_GROUP_DELETE, "{'GROUP_ID': 30}")));
		assertEquals(EProtocolCode.ABSENT, code(tcp(EProtocolCode.SCENARIO_GROUP_GET, "{'GROUP_ID': 30}")));
	}

	@Test
	public void local_order_is_executed() throws Exception {
		// Scenario 41 has one parameter of type 18 with an empty value. The order with TYPE_ID 22
		// runs it, and the check waits for the stop-scenarios log line it writes.
		group("{'ID': 40, 'LOCATION_ID': 1, 'NAME': 'Remote', 'DISABLED': false, 'SCENARIOS': [{'ID': 41, 'DISABLED': false, 'NAME': 'ext', 'COMMENT': '',"
				+ " 'PARAMS': [{'ID': 1, 'TYPE_ID': 18, 'VALUE': ''}]}]}");
		assertEquals(EProtocolCode.OK, code(tcp(EProtocolCode.CNTR_ORDER, "{'TYPE_ID': 22, 'SCENARIO_ID': 41, 'SN': 1}")));
		assertTrue(logged("Scenario 'ext' stop scenarios"));
	}

	private static EProtocolCode group(String l_group) throws Exception {
		// Wraps one group's JSON in a SCENARIO_GROUP_APPLY body and returns the reply code.
		return code(tcp(EProtocolCode.SCENARIO_GROUP_APPLY, "{'SCENARIO_GROUP': " + l_group + "}"));
	}

	private static wObject login_body(String l_key) throws Exception {
		wObject result = json("{'SERIAL': 4660}");
		// The body carries serial 4660 and the SHA-256 of the key as HASH; login accepts it only
		// when this matches the configured key.
		result.add(new wBytes(wDict.HASH, java.security.MessageDigest.getInstance("SHA-256").digest(l_key.getBytes("UTF-8"))));
		return result;
	}

	private static wObject json(String l_text) throws Exception {
		// Lets tests write JSON with single quotes; any apostrophe inside a value also becomes a
		// double quote.
		return JsonWObject.parse(l_text.replace('\'', '"'));
	}

	private static wPacket tcp(EProtocolCode l_code, String l_body) throws Exception {
		return tcp(l_code, json(l_body));
	}

	private static wPacket tcp(EProtocolCode l_code, wObject l_body) throws Exception {
		// Adds SESSION_ID to the caller's object itself, not to a copy.
		l_body.add(new wNumber(wDict.SESSION_ID, session));
		return h.request(l_code, l_body);
	}

	private static wPacket udp(EProtocolCode l_code, wObject l_body) throws Exception {
		// Each call uses its own socket. The request is written to a ByteWLink buffer and sent as
		// one datagram to the client port. The single reply, up to 65536 bytes, is parsed back,
		// and receive throws after 5 s with no answer.
		try(DatagramSocket socket = new DatagramSocket()) {
			socket.setSoTimeout(5000);
			ByteWLink link = new ByteWLink(null, null);
			new wPacket(wPacket.TYPE_REQUEST, 1, l_code, l_body).write(link);
			byte[] data = link.get_bytes();
			socket.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), c5277_instance.CLIENT_PORT));
			DatagramPacket reply = new DatagramPacket(new byte[65536], 65536);
			socket.receive(reply);
			// Only the received length is passed on, since the buffer is larger than the reply.
			return new wPacket(new ByteWLink(Arrays.copyOf(reply.getData(), reply.getLength()), null));
		}
	}

	private static EProtocolCode code(wPacket l_packet) {
		// Maps the numeric reply code back to the enum.
		return EProtocolCode.fromId(l_packet.get_code());
	}

	private static wObject item(List<wObject> l_items, long l_id) {
		// Linear search by ID. It returns null when the ID is absent, so a caller that chains get
		// on the result fails with NullPointerException.
		for(wObject item : l_items) {
			if(l_id == item.get(wDict.ID).getLong()) return item;
		}
		return null;
	}

	private static boolean logged(String l_text) throws Exception {
		// Waits up to about 5 s (50 checks at 100 ms) for the text to appear in the captured log.
		for(int i = 0; i < 50 && !h.logged(l_text); i++) Thread.sleep(100);
		return h.logged(l_text);
	}
}
