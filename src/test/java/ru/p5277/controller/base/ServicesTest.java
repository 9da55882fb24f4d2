/*
 * Runs end-to-end checks of the controller's service handling over loopback, with one controller
 * (Harness), one Server and one StandinDevice gateway shared by every test. Setup starts the
 * gateway on UDP port 17101 with a child at bus address 5, writes a project holding the
 * plug-and-play and bridge services into a temp folder, starts the Server on that folder and
 * connects the Harness to it. It then waits until the project is loaded and service 3 has an
 * instance. Each test sends orders through server.inform and polls server.received for expected
 * JSON fragments with until. Teardown stops the harness, then the server, then the gateway, and
 * deletes the folder.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.ServiceExecInstance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import standin.devices.StandinDevice;
import standin.server.JsonWObject;
import standin.server.Server;

// Services (issue 6): a plug-and-play service on the UDP detector, SERVICE_EXEC and the bridge, with the stand-in service
// libraries, one controller (Harness) and the stand-in server on loopback, which sends the orders and records the echoes.
public class ServicesTest {
	/**
	 * The trailing %s takes comma-separated service objects, so one template serves both the full
	 * setup and the single-service project in the reload test. Device 1 sits behind gateway 1, and
	 * its interface parameter value "5" matches the child key the gateway is given in start.
	 */
	private static final String PROJECT = "{\"TIMESTAMP\":1,"
		+ "\"CNTR_IFACES\":[{\"ID\":1,\"OWNER_ID\":0,\"TYPE_ID\":2,\"IFACE_NUM\":0}],"
		+ "\"GW_IFACES\":[{\"ID\":1,\"OWNER_ID\":1,\"TYPE_ID\":2,\"IFACE_NUM\":0,\"DIRECTION\":\"OUT\"}],"
		+ "\"GW_TYPES\":[{\"ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"PNP\":true,\"EXTRASCAN\":false}],"
		+ "\"DEVICE_TYPES\":[{\"ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],"
		+ "\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":1},"
		+ "\"GATEWAYS\":[{\"ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"TYPE_ID\":1,\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":1,\"COMMENT\":\"\","
		+ "\"PARAMS\":[{\"ID\":1,\"PARAM_ID\":1,\"VALUE\":\"G1\"}]}],"
		+ "\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"Home\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[],\"DEVICES\":[{\"ID\":1,\"VENDOR_ID\":30583,"
		+ "\"DEVICE_ID\":1,\"TYPE_ID\":1,\"NAME\":\"d\",\"ICON\":\"default\",\"COMMENT\":\"\",\"GATEWAY_ID\":1,\"OWNER_IFACE_ID\":1,\"PLACE_ID\":null,"
		+ "\"DISABLED\":false,\"PARAMS\":[],\"IFACE\":{\"IFACE_TYPE_ID\":2,\"IFACE_NUM\":0,\"PARAMS\":[{\"ID\":1,\"EXT_PARAM_ID\":0,\"TYPE_ID\":2,\"VALUE\":\"5\"}]}}]}],"
		+ "\"SERVICES\":[%s]}";
	private static final String PNP_SERVICE = "{\"ID\":1,\"SERIAL\":1,\"TYPE_ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"NAME\":\"pnp\",\"COMMENT\":\"\","
		+ "\"DISABLED\":false,\"PARAMS\":[{\"ID\":1,\"PARAM_ID\":3,\"VALUE\":\"127.0.0.1\"},{\"ID\":2,\"PARAM_ID\":4,\"VALUE\":\"17101\"}]}";
	/**
	 * ID 3 is the service whose instance start waits for and the SERVICE_ID that the bridge test's
	 * orders name.
	 */
	private static final String BRIDGE_SERVICE = "{\"ID\":3,\"SERIAL\":1,\"TYPE_ID\":3,\"VENDOR_ID\":30583,\"DEVICE_ID\":3,\"NAME\":\"bridge\","
		+ "\"COMMENT\":\"\",\"DISABLED\":false,\"PARAMS\":[]}";
	/**
	 * The Server listens on this port, and the Harness is started against the same one.
	 */
	private static final int PORT = 25306;
	private static File folder;
	private static Server server;
	private static Harness h;
	private static StandinDevice gateway;

	@BeforeClass
	public static void start() throws Exception {
		// "G1" matches the gateway's PARAMS value in PROJECT, and the TEMPERATURE=20.0 reading of
		// child "5" is the value the plug-and-play test expects.
		gateway = new StandinDevice("G1");
		gateway.children.put("5", new StandinDevice("D5", "TEMPERATURE=20.0"));
		gateway.start(17101);
		folder = Files.createTempDirectory("standin").toFile();
		Files.write(new File(folder, "project.json").toPath(), String.format(PROJECT, PNP_SERVICE + "," + BRIDGE_SERVICE).getBytes("UTF-8"));
		server = new Server(PORT, folder.getPath());
		h = new Harness("").start(PORT);
		// The first null check must come first, because get_services() is only reached once a
		// project exists.
		until(() -> null != h.inst.get_config().get_project() && null != h.inst.get_config().get_project().get_services().get(3L).get_instance());
	}

	@AfterClass
	public static void stop() throws Exception {
		h.stop();
		server.stop();
		gateway.stop();
		// Reverse order visits the deepest paths first, so files are removed before their folders,
		// since File.delete does not remove a non-empty directory.
		Files.walk(folder.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}

	// waits up to 10 s, skipping the Communicator's heartbeat sleeps
	private static void until(Callable<Boolean> l_condition) throws Exception {
		// The condition is checked before each round, so a condition that already holds returns
		// without forcing or sleeping; a false one fails at i == 100, after 100 sleeps of 100 ms,
		// and any exception from the condition propagates.
		for(int i = 0; !l_condition.call(); i++) {
			assertTrue("timed out", i < 100);
			h.inst.get_communicator().force();
			Thread.sleep(100);
		}
	}

	/**
	 * l_order may hold several comma-separated orders, as service_exec sends two in one batch.
	 */
	private static wObject orders(String l_order) throws Exception {
		return JsonWObject.parse("{\"ORDERS\":[" + l_order + "]}");
	}

	// The service attaches a UDP detector handler; the detected interface is claimed for G1, which is reported to the
	// server as plug-and-play, initialised on that interface and polls the device behind it.
	@Test
	public void pnp_service_claims_udp_gateway() throws Exception {
		Project project = h.inst.get_config().get_project();
		until(() -> project.get_gateways().get(1L).is_initialized());
		// The gateway must be reported with a null GATEWAY_UID and UID "G1", which shows the
		// service claimed the detected interface as a top-level gateway.
		until(() -> server.received("\"ITEMS\":[{\"GATEWAY_UID\":null,\"VENDOR_ID\":30583,\"TYPE_ID\":1,\"UID\":\"G1\",\"NAME\":\"standin gateway\""));
		Device device = project.get_devices().get(1L);
		device.inquiry_request(false);
		until(() -> ENetworkStatus.OK == device.get_datashot().get_network_status());
		// The expected value is boxed as a Float, so the stored measure must be a Float: a Double
		// 20.0 would not be equal.
		assertEquals(20.0f, device.get_datashot().get_measures().get(EMeasureType.TEMPERATURE.get_id()));
	}

	// a reload that changes a service's library or a device's interface type is not the same project
	@Test
	public void reload_with_other_service_library_or_interface_type() throws Exception {
		String json = String.format(PROJECT, PNP_SERVICE);
		// These Project objects are only built for comparison and are not installed in the running
		// controller.
		Project old = new Project(h.inst, JsonWObject.parse(json));
		assertTrue(new Project(h.inst, JsonWObject.parse(json)).equals(old));
		// Each replace target appears once in the JSON: this one changes only the plug-and-play
		// service's DEVICE_ID from 1 to 2, and the next changes only the device's interface type
		// from 2 to 1.
		assertFalse(new Project(h.inst, JsonWObject.parse(json.replace("\"DEVICE_ID\":1,\"NAME\":\"pnp\"", "\"DEVICE_ID\":2,\"NAME\":\"pnp\""))).equals(old));
		assertFalse(new Project(h.inst, JsonWObject.parse(json.replace("\"IFACE\":{\"IFACE_TYPE_ID\":2", "\"IFACE\":{\"IFACE_TYPE_ID\":1"))).equals(old));
	}

	// A handler that claims the detected UDP interface is told it is lost when it is detached.
	@Test
	public void detached_handler_loses_its_interface() throws Exception {
		Project project = h.inst.get_config().get_project();
		// Waiting for the gateway makes sure the detector has already found the gateway's
		// interface before the handler is attached.
		until(() -> project.get_gateways().get(1L).is_initialized());
		// Takes the first UDP detector; it throws if that set is empty.
		InterfaceDetector udpd = project.get_controller().get_detectors().get(EInterfaceType.UDP_IP).iterator().next();
		LinkedList<Interface> lost = new LinkedList<>();
		InterfaceDetectHandler idh = new InterfaceDetectHandler() {
			public String found(Interface l_iface) {return "G2";}
			public void lost(Interface l_iface) {lost.add(l_iface);}
		};
		udpd.attach(idh, false);
		udpd.dettach(idh);
		// Exactly one lost call means the handler held the one interface "G2" claimed in found,
		// and lost it on dettach.
		assertEquals(1, lost.size());
	}

	// SERVICE_EXEC runs the exec library with its records, progress and result reach the server; a second one meanwhile is BUSY.
	@Test
	public void service_exec() throws Exception {
		// The template ends at "SN": so each use appends the serial and closing brace, e.g. exec +
		// "1}" gives SN 1.
		String exec = "{\"TYPE_ID\":11,\"SESSION_ID\":7,\"SERVICE_TYPE_ID\":2004287490,\"ACTION\":\"wait\",\"ITEMS\":["
			+ "{\"ID\":1,\"NAME\":\"a\",\"VALUE\":\"400\",\"DATA\":\"\",\"REGEX\":\"\",\"READ_ONLY\":false,\"UPDATED\":false},"
			+ "{\"ID\":2,\"NAME\":\"b\",\"VALUE\":\"400\",\"DATA\":\"\",\"REGEX\":\"\",\"READ_ONLY\":false,\"UPDATED\":false}],\"SN\":";
		// Both orders go in one batch, so SN 2 arrives while SN 1 is still running.
		server.inform(orders(exec + "1}," + exec + "2}"));
		until(() -> server.received("\"SN\":1,\"LANG_ID\":0,\"RESULT_ID\":10,\"PROGRESS\":50,\"SERVICE_TYPE_ID\":2004287490,\"ACTION\":\"wait\",\"ITEMS\":[{"));
		// This is a plain assertTrue, not until, so SN 2's BUSY answer (RESULT_ID 5, PROGRESS 100)
		// must already be recorded once SN 1's halfway report (RESULT_ID 10, PROGRESS 50) is seen.
		assertTrue(server.received("\"SN\":2,\"LANG_ID\":0,\"RESULT_ID\":5,\"PROGRESS\":100,"));
		until(() -> server.received("\"SN\":1,\"LANG_ID\":0,\"RESULT_ID\":0,\"PROGRESS\":100,"));
		// a library that throws answers FAULT and leaves the next one free to run
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().putValue("Instance-Class", Throwing.class.getName());
		// The jar carries no classes, only a manifest whose Instance-Class names Throwing.
		new JarOutputStream(new FileOutputStream(new File(h.dir, "libs/SERVICE_LIBRARY_7777FFFF.jar")), manifest).close();
		// Swapping SERVICE_TYPE_ID sends SN 3 to the library written above instead of the one that
		// ran SN 1.
		server.inform(orders(exec.replace("2004287490", "2004353023") + "3}"));
		until(() -> server.received("\"SN\":3,\"LANG_ID\":0,\"RESULT_ID\":" + EProcResult.FAULT.get_id() + ","));
		// SN 4 reuses the first library and must end with RESULT_ID 0, showing the failed run did
		// not leave the exec busy.
		server.inform(orders(exec + "4}"));
		until(() -> server.received("\"SN\":4,\"LANG_ID\":0,\"RESULT_ID\":0,\"PROGRESS\":100,"));
	}

	/**
	 * Its exec throws on every call, which the test expects to come back to the server as FAULT
	 * for SN 3.
	 */
	public static class Throwing extends ServiceExecInstance {
		public Throwing(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

		public EProcResult exec(String l_action, HashMap<Integer, ConfigurationRecord> l_crs, Integer l_sn, ELang l_lang, ProgressHandler l_ph) {throw new IllegalStateException();}
	}

	// BRIDGE_CONNECT / DATAPACKET / DISCONNECT reach the bridge service; its link's answer goes up as a DATAPACKET.
	@Test
	public void bridge() throws Exception {
		try(ServerSocket echo_port = new ServerSocket(17102, 1, InetAddress.getLoopbackAddress())) {
			// Bounds accept to 10 s, so a bridge that never connects fails the test instead of
			// hanging it.
			echo_port.setSoTimeout(10000);
			// The appended TYPE_ID selects the order: 13 connects, 15 carries data and 14
			// disconnects.
			String link = "{\"SESSION_ID\":10,\"SERVICE_ID\":3,\"PORT\":17102,\"TYPE_ID\":";
			server.inform(orders(link + "13}"));
			try(Socket socket = echo_port.accept()) {
				// Answers reuse this prefix: 16 after the connect, 15 for data coming back and 17
				// after the disconnect.
				String up = "{\"SESSION_ID\":10,\"TYPE_ID\":%d,\"LANG_ID\":0,\"SERVICE_ID\":3,\"PORT\":17102";
				until(() -> server.received(String.format(up, 16) + "}"));
				wObject packet = orders(link + "15,\"SN\":1}");
				// Attaches the four bytes of "ping" as DATA to the single order in the batch.
				packet.get(wDict.ORDERS).getItems().get(0).add(new wBytes(wDict.DATA, "ping".getBytes()));
				server.inform(packet);
				byte[] buffer = new byte[4];
				assertEquals(4, socket.getInputStream().read(buffer));
				// Writing the bytes back unchanged makes this socket an echo for the bridge's
				// link.
				socket.getOutputStream().write(buffer);
				// DATA is the Base64 text of the four echoed bytes.
				until(() -> server.received(String.format(up, 15) + ",\"SN\":1,\"DATA\":\"cGluZw==\"}"));
				server.inform(orders(link + "14}"));
				until(() -> server.received(String.format(up, 17) + "}"));
				// End of stream shows the bridge closed its side of the link after the disconnect
				// order.
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}
}
