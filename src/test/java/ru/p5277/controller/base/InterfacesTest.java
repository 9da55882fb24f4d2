/*
 * Tests controller models and local interfaces against a live instance from Harness.
 * controller_models installs one project per controller type, each with a TCP_IP interface to a
 * StandinDevice, and waits until the device is polled. Two tests drive TCP_IP and UDP_IP directly
 * through init, connect, communicate and disconnect. usb_serial_device joins a socat pty pair to a
 * SerialDevice thread. Each test keeps what it started in fields, so the @After method can stop
 * whatever was reached.
 */
package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.Packet;
import c5277_interfaces.PacketList;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.GPIO;
import ru.p5277.controller.base.local.interfaces.LoopbackUDP_IP;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.models.ByClient;
import ru.p5277.controller.base.local.models.Cloud;
import ru.p5277.controller.base.local.models.MobileDevice;
import ru.p5277.controller.base.local.models.PC;
import ru.pp.w5277c.wprot.wObject;
import standin.devices.SerialDevice;
import standin.devices.StandinDevice;

// Controller models and the serial (USB) interface (issue 6): one device of the stand-in driver, directly on the
// controller's interface, to a stand-in device on loopback TCP or on a socat pty pair.
public class InterfacesTest {
	/**
	 * Template for String.format: %1$d is the interface type, used for both the controller
	 * interface and the device's IFACE. %2$s is its UPT_IDS list, %3$d the controller TYPE_ID, and
	 * %4$s the device interface PARAMS.
	 */
	private static final String PROJECT = "{\"TIMESTAMP\":1,\"CNTR_IFACES\":[{\"ID\":1,\"OWNER_ID\":0,\"TYPE_ID\":%1$d,\"IFACE_NUM\":0,\"UPT_IDS\":\"%2$s\"}],"
		+ "\"DEVICE_TYPES\":[{\"ID\":1,\"VENDOR_ID\":30583,\"DEVICE_ID\":1,\"EXTRASCAN\":false,\"PNP\":false,\"REALM_ID\":0}],"
		+ "\"CONTROLLER\":{\"SERIAL\":1,\"TYPE_ID\":%3$d},\"GATEWAYS\":[],"
		+ "\"LOCATIONS\":[{\"ID\":1,\"NAME\":\"Home\",\"COMMENT\":\"\",\"DISABLED\":false,\"PLACES\":[],\"DEVICES\":[{\"ID\":1,\"VENDOR_ID\":30583,"
		+ "\"DEVICE_ID\":1,\"TYPE_ID\":1,\"NAME\":\"d\",\"ICON\":\"default\",\"COMMENT\":\"\",\"GATEWAY_ID\":null,\"OWNER_IFACE_ID\":1,\"PLACE_ID\":null,"
		+ "\"DISABLED\":false,\"PARAMS\":[],\"IFACE\":{\"IFACE_TYPE_ID\":%1$d,\"IFACE_NUM\":0,\"PARAMS\":[%4$s]}}]}]}";
	/**
	 * One interface parameter with ID, TYPE_ID and VALUE. The tests here use type 3 with an
	 * address, type 4 with a port and type 8 with a serial port path.
	 */
	private static final String PARAM = "{\"ID\":%d,\"EXT_PARAM_ID\":0,\"TYPE_ID\":%d,\"VALUE\":\"%s\"}";
	private Harness h;
	private StandinDevice tcp = null;
	private Process socat = null;

	@After
	public void stop() throws Exception {
		// The null checks let a test that failed early still release whatever it did create.
		if(null != h) h.stop();
		if(null != tcp) tcp.stop();
		if(null != socat) socat.destroy();
	}

	private static void await(Callable<Boolean> l_condition) throws Exception {
		// Polls up to 100 times at 100 ms (about 10 s). It then asserts one final call of the
		// condition, so a timeout fails the test.
		for(int i = 0; i < 100 && !l_condition.call(); i++) Thread.sleep(100);
		assertTrue(l_condition.call());
	}

	// PC, CLOUD, MOBILE_DEVICE and BY_CLIENT build their detectors and a TCP_IP interface, and a device is polled; PC and
	// BY_CLIENT have no GPIO.
	@Test
	public void controller_models() throws Exception {
		tcp = new StandinDevice("T", "TEMPERATURE=21.5").start(17103);
		h = new Harness("").start(5277);
		// Synchronized because measures_event fills the map from the handler while await reads it
		// from the test thread.
		Map<Integer, Object> by_client = Collections.synchronizedMap(new HashMap<>());
		h.inst.set_me_handler(new InformEventHandler() {
			public void measures_event(long l_device_id, HashMap<Integer, Object> l_measures) {by_client.putAll(l_measures);}
			public wObject pnp_event(PnPInfo l_info) {return null;}
		});
		String params = String.format(PARAM, 1, 3, "127.0.0.1") + "," + String.format(PARAM, 2, 4, "17103");
		// Each row holds the controller TYPE_ID, the Controller class it must produce, and the
		// sorted names of its detector groups.
		Object[][] models = {{1, PC.class, "[UART, UDP_IP]"}, {2, Cloud.class, "[]"}, {9, MobileDevice.class, "[UDP_IP]"}, {10, ByClient.class, "[UART, UDP_IP]"}};
		Controller pc = null;
		for(Object[] model : models) {
			// Interface type 5 with UPT_IDS 3,4 matches the address and port parameters in params.
			// Each loop replaces the project the previous one installed.
			Project project = h.project(String.format(PROJECT, 5, "3,4", model[0], params));
			Controller controller = project.get_controller();
			Device device = project.get_devices().get(1L);
			assertEquals(model[1], controller.getClass());
			assertEquals(model[2], new TreeSet<>(controller.get_detectors().keySet()).toString());
			// ByClient is checked through the measures handler instead of the device's network
			// status; the lambda is evaluated again on every poll.
			await(() -> ByClient.class == model[1] ? by_client.containsKey(EMeasureType.TEMPERATURE.get_id()) : ENetworkStatus.OK == device.get_datashot().get_network_status());
			// Every detector thread built for the model must still be running after the device was
			// reached.
			for(HashSet<InterfaceDetector> ids : controller.get_detectors().values()) for(InterfaceDetector id : ids) assertTrue(id.isAlive());
			if(PC.class == model[1]) pc = controller;
		}
		// pc was kept from the PC row. The second GPIO uses the project still installed, which is
		// the last row, ByClient.
		assertEquals(EProcResult.UNSUPPORTED, new GPIO(h.inst, pc).gpio_close(1));
		assertEquals(EProcResult.UNSUPPORTED, new GPIO(h.inst, h.inst.get_config().get_project().get_controller()).gpio_open(1, EGPIOMode.OUT_VCC));
	}

	private static HashMap<Integer, String> params(Object... l_pairs) {
		HashMap<Integer, String> result = new HashMap<>();
		// Turns alternating EParamType/value arguments into the id-keyed map that init takes; an
		// odd count throws on the missing value.
		for(int i = 0; i < l_pairs.length; i += 2) result.put(((EParamType)l_pairs[i]).get_id(), (String)l_pairs[i + 1]);
		return result;
	}

	// TCP_IP in server mode closes the connection it accepted when no reply is awaited; UDP_IP's disconnect closes its socket.
	@Test
	public void tcp_server_and_udp_release_their_sockets() throws Exception {
		h = new Harness("").start(5277);
		TCP_IP server = new TCP_IP(h.inst);
		// With only a port given, TCP_IP listens on 17104, and the client socket below connects to
		// it.
		server.init(params(EParamType.NET_PORT, "17104"));
		try(Socket client = new Socket("127.0.0.1", 17104)) {
			client.setSoTimeout(3000);
			assertEquals(EProcResult.OK, server.communicate(new Packet("hi".getBytes()), 0, 1000, true).get_result());
			InputStream in = client.getInputStream();
			// Two characters are read, then end of stream: read returns -1, so the text "hi-1"
			// shows the data arrived and the connection was then closed.
			assertEquals("hi-1", (char)in.read() + "" + (char)in.read() + in.read());
		}
		UDP_IP udp = new UDP_IP(h.inst);
		udp.init(params(EParamType.IP_ADDR, "127.0.0.1", EParamType.NET_PORT, "17105"));
		// Counts open descriptors through /proc/self/fd. After 50 connect/disconnect cycles fewer
		// than 20 new ones may remain, so keeping a socket per cycle would break the bound.
		int fds = new File("/proc/self/fd").list().length;
		for(int i = 0; i < 50; i++) {
			udp.connect(null);
			udp.disconnect();
		}
		assertTrue(new File("/proc/self/fd").list().length < fds + 20);
	}

	// A broadcast exchange (to loopback alone here) collects the replies and leaves the interface's socket open for the next one.
	@Test
	public void udp_broadcast_collects_replies_and_keeps_its_socket() throws Exception {
		h = new Harness("").start(5277);
		tcp = new StandinDevice("B").start(17105);
		// The StandinDevice started above listens on the same port 17105 that the broadcast
		// targets.
		UDP_IP udp = new LoopbackUDP_IP(h.inst);
		udp.init(params(EParamType.BROADCAST, "1", EParamType.NET_PORT, "17105"));
		udp.connect(null);
		for(int i = 0; i < 2; i++) {
			// Two rounds on one connect: each must yield a PacketList with exactly one reply, and
			// the second round shows the socket was still usable.
			assertEquals(1, ((PacketList)udp.communicate(new Packet("TOUCH".getBytes()), 16, 300, true)).get_packets().size());
		}
		udp.disconnect();
	}

	// A device on a serial port: USB interface with SERIAL_PORT_NAME, through a socat pty pair to the stand-in device.
	@Test
	public void usb_serial_device() throws Exception {
		// Not started yet, so the pty pair and the serial thread are ready before the controller
		// opens the port.
		h = new Harness("");
		File tty = new File(h.dir, "ttyC"), device_tty = new File(h.dir, "ttyD");
		// socat links two raw ptys: the controller gets ttyC and the device thread ttyD. The await
		// waits for socat to create the link.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + tty, "pty,raw,echo=0,link=" + device_tty).start();
		await(() -> device_tty.exists());
		Thread serial = new Thread(() -> {
			try {
				SerialDevice.serve(new StandinDevice("S1", "TEMPERATURE=19.5"), device_tty.getPath());
			} catch(Exception ex) {}
		});
		// A daemon thread, so a serve call that never returns does not keep the JVM alive. Its
		// exceptions are swallowed and show only as the await below failing.
		serial.setDaemon(true);
		serial.start();
		// Interface type 1 with UPT_IDS 8 and controller type 1; the single type 8 parameter
		// carries the pty path.
		Project project = h.start(5277).project(String.format(PROJECT, 1, "8", 1, String.format(PARAM, 1, 8, tty.getPath())));
		Device device = project.get_devices().get(1L);
		await(() -> ENetworkStatus.OK == device.get_datashot().get_network_status());
		// The device's configured 19.5 must arrive over the serial link as a Float measure.
		assertEquals(19.5f, device.get_datashot().get_measures().get(EMeasureType.TEMPERATURE.get_id()));
	}
}
