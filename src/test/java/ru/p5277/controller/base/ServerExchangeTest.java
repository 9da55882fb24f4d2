/*
 * Checks the controller's exchange with the server over a full lifecycle. In start(), the server's
 * folder receives a project, an empty scenarios block, a random library jar and a random
 * last_ver.dat, and the class waits until the controller has downloaded them. Tests change the
 * server side (informs, orders, time_shift, logging fields, sessions, stored blocks) and poll with
 * until(), which also forces communicator exchanges, until the controller reflects the change.
 * Tests that alter the project or block finish by waiting for synced(). NAME_ASCENDING makes the
 * version update, which logs the controller out, run last.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EProcResult;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wObject;
import standin.server.JsonWObject;
import standin.server.Server;

// The controller's exchange with the p5277 server: one controller (Harness) and the stand-in server on loopback for the whole
// class. The server's folder holds a project of 17 devices (1 = blocker 0:3, 2..17 = launchers 0:1), a scenarios block,
// a library jar and a version file. Each test leaves the controller synced again; the version update runs last (it shuts down).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerExchangeTest {
	private static final int PORT = 25304;
	/**
	 * Timestamp of the project and scenarios files the server starts with.
	 */
	private static final long T = 1700000000000L;
	/**
	 * The same relative path is used in the server's folder and in the controller's folder.
	 */
	private static final String LIB = "libs/DEVICE_LIBRARY_00FF0001.jar";
	private static File folder;
	private static Server server;
	private static Harness h;

	@BeforeClass
	public static void start() throws Exception {
		folder = Files.createTempDirectory("standin").toFile();
		new File(folder, "libs").mkdirs();
		Files.write(new File(folder, "project.json").toPath(), project(T).getBytes("UTF-8"));
		Files.write(new File(folder, "scenarios.json").toPath(), scenarios(T).getBytes("UTF-8"));
		// Random contents, so the jar and version comparisons check that exact bytes were copied.
		Files.write(new File(folder, LIB).toPath(), bytes(3000));
		Files.write(new File(folder, "last_ver.dat").toPath(), bytes(2000));
		server = new Server(PORT, folder.getPath());
		h = new Harness("").start(PORT);
		// Tests start only after the controller holds the server's project and block.
		until(() -> synced());
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
		server.stop();
		// Reverse order deletes children before their directories, so each directory is empty when
		// it is deleted.
		Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	private static String project(long l_timestamp) {
		StringBuilder devices = new StringBuilder();
		for(int id = 1; id <= 17; id++) {
			// %<d repeats the type argument and %1$d the id. For example, id 5 gives ID 5, TYPE_ID
			// 1, DEVICE_ID 1 and NAME d5, while id 1 gets type 3 and no leading comma.
			devices.append(1 == id ? "" : ",").append(String.format("{\"ID\":%d,\"TYPE_ID\":%d,\"VENDOR_ID\":0,\"DEVICE_ID\":%<d,\"GATEWAY_ID\":null,"
					+ "\"OWNER_IFACE_ID\":null,\"COMMENT\":\"\",\"NAME\":\"d%1$d\",\"ICON\":\"\",\"PLACE_ID\":null,\"DISABLED\":false,\"PARAMS\":[]}", id, 1 == id ? 3 : 1));
		}
		return "{\"TIMESTAMP\":" + l_timestamp + ",\"DEVICE_TYPES\":[{\"ID\":1,\"VENDOR_ID\":0,\"DEVICE_ID\":1,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0},"
				+ "{\"ID\":3,\"VENDOR_ID\":0,\"DEVICE_ID\":3,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":1},"
				+ "\"GATEWAYS\":[],\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"home\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[],\"DEVICES\":[" + devices + "]}],\"SERVICES\":[]}";
	}

	private static String scenarios(long l_timestamp) {
		return "{\"TIMESTAMP\":" + l_timestamp + ",\"SCENARIO_GROUPS\":[]}";
	}

	private static byte[] bytes(int l_length) {
		byte[] result = new byte[l_length];
		new Random().nextBytes(result);
		return result;
	}

	private static wObject order(EControllerOrderType l_type, long l_timestamp) throws Exception {
		return JsonWObject.parse("{\"ORDERS\":[{\"TYPE_ID\":" + l_type.get_id() + ",\"TIMESTAMP\":" + l_timestamp + "}]}");
	}

	// what the controller reports for a LOCAL_* order of this timestamp that ended OK
	private static String result(long l_timestamp) {
		// A fragment checked with server.received(); callers append the rest of the expected text.
		return "\"RESULT_ID\":" + EProcResult.OK.get_id() + ",\"TIMESTAMP\":" + l_timestamp;
	}

	// a locally edited project (negative timestamp), once enabled
	private static long local_edit() throws Exception {
		// Negative timestamps mark a local edit. The caller can later give the server -timestamp,
		// a positive value, to take the project over.
		long timestamp = -System.currentTimeMillis();
		Project project = h.project(project(timestamp));
		until(() -> !project.is_disabled());
		return timestamp;
	}

	private static Device device(long l_id) {
		return h.inst.get_config().get_project().get_devices().get(l_id);
	}

	// the controller holds the project and the scenarios block the server holds
	private static boolean synced() {
		Project project = h.inst.get_config().get_project();
		// False while the controller has no project, for example right after a release.
		return (null != project) && (project.get_timestamp() == server.project.get(wDict.TIMESTAMP).getLong())
				&& (h.inst.get_config().get_scenarios_block().get_timestamp() == server.scenarios.get(wDict.TIMESTAMP).getLong());
	}

	// waits up to 15 s, skipping the Communicator's heartbeat sleeps
	private static void until(Callable<Boolean> l_condition) throws Exception {
		// Up to 150 checks 100 ms apart, about 15 s.
		for(int i = 0; !l_condition.call(); i++) {
			assertTrue("timed out", i < 150);
			h.inst.get_communicator().force();
			Thread.sleep(100);
		}
	}

	@Test
	public void registration_stores_serial_and_key() throws Exception {
		Properties props = new Properties();
		try(FileInputStream fis = new FileInputStream(new File(h.dir, "config.properties"))) {
			props.load(fis);
		}
		assertEquals(h.inst.get_config().get_serial(), Long.valueOf(props.getProperty("serial")));
		assertEquals(h.inst.get_config().get_key(), props.getProperty("key"));
	}

	@Test
	public void login_opens_a_session_and_logs_in_again_when_the_server_drops_it() throws Exception {
		// Once the server forgets every session, the controller must log in again, and the server
		// must know its new session id.
		Long id = h.inst.get_communicator().get_session().get_id();
		assertTrue(server.sessions.contains(id));
		assertEquals(EState.ONLINE, h.inst.get_communicator().get_state());
		server.sessions.clear();
		until(() -> {
			Session session = h.inst.get_communicator().get_session();
			return (null != session) && server.sessions.contains(session.get_id());
		});
	}

	@Test
	public void echo_carries_device_data_marked_delivered_after_ok() throws Exception {
		// Cleared so received() only matches requests sent after this point.
		server.requests.clear();
		device(1).inquiry_request(false);
		// The datashot is taken right after the inquiry is requested; the wait then requires that
		// object to be informed, and its timestamp to appear as a VALUE sent to the server.
		Datashot datashot = device(1).get_datashot();
		until(() -> datashot.is_informed());
		assertTrue(server.received("\"VALUE\":" + datashot.get_timestamp() + "}"));
	}

	@Test
	public void time_offset_follows_server_time() throws Exception {
		// The server's clock is an hour ahead; the controller's delta must follow within 10 s,
		// then return to near 0.
		server.time_shift = 3600000L;
		until(() -> Math.abs(h.inst.get_time_delta() - 3600000L) < 10000L);
		server.time_shift = 0L;
		until(() -> Math.abs(h.inst.get_time_delta()) < 10000L);
	}

	@Test
	public void logging_and_log_level_follow_the_echo_reply() throws Exception {
		server.logging = true;
		server.log_level = ELogLevel.DEBUG.get_id();
		// Both the remote logging flag and the level must follow the echo reply. The fields are
		// set back to null at the end.
		until(() -> h.inst.get_log().get_remote_logging() && (ELogLevel.DEBUG == h.inst.get_log().get_level()));
		server.logging = false;
		server.log_level = ELogLevel.NORMAL.get_id();
		until(() -> !h.inst.get_log().get_remote_logging() && (ELogLevel.NORMAL == h.inst.get_log().get_level()));
		server.logging = null;
		server.log_level = null;
	}

	@Test
	public void project_download_follows_the_inform_timestamp() throws Exception {
		// A newer timestamp is enough for the controller to download the project again and store
		// project.dat.
		server.project = JsonWObject.parse(project(System.currentTimeMillis()));
		server.inform(server.timestamps());
		until(() -> synced());
		assertTrue(new File(h.dir, "project.dat").exists());
	}

	@Test
	public void scenarios_download_follows_the_inform_timestamp() throws Exception {
		server.scenarios = JsonWObject.parse(scenarios(System.currentTimeMillis()));
		server.inform(server.timestamps());
		until(() -> synced());
		assertTrue(new File(h.dir, "scenarios.dat").exists());
	}

	@Test
	public void local_project_read_sends_the_local_edit_then_the_server_takes_it_over() throws Exception {
		long timestamp = local_edit();
		// The controller must answer with OK and send its locally edited project. Then a server
		// project stamped -timestamp replaces it.
		server.inform(order(EControllerOrderType.LOCAL_PROJECT_READ, timestamp));
		until(() -> server.received(result(timestamp) + ",\"PROJECT\":{\"TIMESTAMP\":" + timestamp));
		server.project = JsonWObject.parse(project(-timestamp));
		server.inform(server.timestamps());
		until(() -> synced());
	}

	@Test
	public void local_project_reset_drops_the_local_edit() throws Exception {
		long timestamp = local_edit();
		// Resetting must bring back the server's project, and the controller must report OK for
		// this timestamp.
		server.inform(order(EControllerOrderType.LOCAL_PROJECT_RESET, timestamp));
		until(() -> synced() && server.received(result(timestamp) + "}"));
	}

	@Test
	public void local_scb_read_sends_the_local_edit_then_the_server_takes_it_over() throws Exception {
		ScenariosBlock scb = h.inst.get_config().get_scenarios_block();
		// Marks the block as locally edited, so the timestamp read next is the local one.
		scb.locally_modified();
		long timestamp = scb.get_timestamp();
		server.inform(order(EControllerOrderType.LOCAL_SCB_READ, timestamp));
		until(() -> server.received(result(timestamp) + ",\"SCB\":{\"TIMESTAMP\":" + timestamp));
		server.scenarios = JsonWObject.parse(scenarios(-timestamp));
		server.inform(server.timestamps());
		until(() -> synced());
	}

	@Test
	public void local_scb_reset_drops_the_local_edit() throws Exception {
		ScenariosBlock scb = h.inst.get_config().get_scenarios_block();
		scb.locally_modified();
		long timestamp = scb.get_timestamp();
		server.inform(order(EControllerOrderType.LOCAL_SCB_RESET, timestamp));
		until(() -> synced() && server.received(result(timestamp) + "}"));
	}

	@Test
	public void release_resets_the_config() throws Exception {
		Long serial = h.inst.get_config().get_serial();
		String key = h.inst.get_config().get_key();
		wObject project = server.project, scenarios = server.scenarios;
		// the server releases the controller: it holds nothing for it any more
		server.project = null;
		server.scenarios = null;
		// RELEASED with timestamps of 0: the controller must drop its project file and block while
		// keeping its serial and key.
		server.inform(JsonWObject.parse("{\"TYPE_ID\":" + EControllerType.RELEASED.get_id() + ",\"PROJECT_TIMESTAMP\":0,\"SCENARIOS_TIMESTAMP\":0}"));
		until(() -> (null == h.inst.get_config().get_project()) && !new File(h.dir, "project.dat").exists());
		assertEquals(0L, h.inst.get_config().get_scenarios_block().get_timestamp());
		assertEquals(serial, h.inst.get_config().get_serial());
		assertEquals(key, h.inst.get_config().get_key());
		// Requests are cleared before each of two echoes, so the DOWNLOAD_INIT check only covers
		// what was sent since the last echo began. The project and block are then restored and
		// synced again.
		for(int i = 0; i < 2; i++) {
			server.requests.clear();
			until(() -> server.received("CNTR_ECHO"));
		}
		assertFalse(server.received("DOWNLOAD_INIT"));
		assertNull(h.inst.get_config().get_project());
		server.project = project;
		server.scenarios = scenarios;
		server.inform(server.timestamps());
		until(() -> synced());
	}

	@Test
	public void device_commands_from_inform_reach_the_device() throws Exception {
		// Command 777 turns on channel 2 of device 1. The server must receive a true result, and
		// the blocker's channel 2 must read true.
		server.inform(JsonWObject.parse("{\"LOCATIONS\":[{\"ID\":1,\"DEVICES\":[{\"ID\":1,\"COMMANDS\":[{\"ID\":777,\"TYPE_ID\":" + ECommandType.TURN_ON.get_id()
				+ ",\"DEVICE_ID\":1,\"NUM\":2,\"PARAM\":\"\",\"TIMESTAMP\":1}]}]}]}"));
		until(() -> server.received("{\"ID\":777,\"RESULT\":true"));
		assertEquals(true, ((ScenarioBlockerDevice)device(1)).get_channel_state(2));
	}

	@Test
	public void orders_from_inform_run() throws Exception {
		Datashot before = device(1).get_datashot();
		server.inform(JsonWObject.parse("{\"ORDERS\":[{\"TYPE_ID\":" + EControllerOrderType.INQUIRE.get_id() + ",\"DEVICE_ID\":1}]}"));
		// A new datashot object must replace the old one and be informed to the server.
		until(() -> (before != device(1).get_datashot()) && device(1).get_datashot().is_informed());
	}

	@Test
	public void libraries_update_after_login_stores_the_server_jars() throws Exception {
		byte[] jar = Files.readAllBytes(new File(folder, LIB).toPath());
		File file = new File(h.dir, LIB);
		// The jar is fetched after login, so the test waits until the file exists with the
		// server's exact bytes.
		until(() -> file.exists() && Arrays.equals(jar, Files.readAllBytes(file.toPath())));
	}

	@Test
	public void version_update_downloads_last_ver_then_exits_2_and_logs_out() throws Exception {
		// Relative path: the controller writes last_ver.dat in the working directory, which
		// finally removes.
		File file = new File("last_ver.dat");
		try {
			server.version_update();
			until(() -> server.received("CNTR_LOGOUT"));
			// The controller must set exit status EXIT_STATUS_UPDATE, store the server's file
			// unchanged and log out, leaving the server with no sessions.
			assertEquals(Integer.valueOf(c5277_instance.EXIT_STATUS_UPDATE), h.inst.get_exit_status());
			assertArrayEquals(Files.readAllBytes(new File(folder, "last_ver.dat").toPath()), Files.readAllBytes(file.toPath()));
			assertTrue(server.sessions.isEmpty());
		} finally {
			file.delete();
		}
	}
}
