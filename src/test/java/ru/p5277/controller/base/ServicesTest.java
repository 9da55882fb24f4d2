package ru.p5277.controller.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EProcResult;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.orders.EPROrder;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wObject;
import standin.devices.StandinDevice;
import standin.server.JsonWObject;

// Services (issue 6): a plug-and-play service on the UDP detector, SERVICE_EXEC and the bridge, with stand-in
// service libraries; orders the server would send are run directly, what goes up is read from the echo (Data).
public class ServicesTest {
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
	private static final String BRIDGE_SERVICE = "{\"ID\":3,\"SERIAL\":1,\"TYPE_ID\":3,\"VENDOR_ID\":30583,\"DEVICE_ID\":3,\"NAME\":\"bridge\","
		+ "\"COMMENT\":\"\",\"DISABLED\":false,\"PARAMS\":[]}";
	private Harness h;
	private StandinDevice gateway = null;

	private Project start(String l_services) throws Exception {
		h = new Harness("").start(5277);
		return h.project(String.format(PROJECT, l_services));
	}

	@After
	public void stop() throws Exception {
		if(null != h) h.stop();
		if(null != gateway) gateway.stop();
	}

	private static void await(Callable<Boolean> l_condition) throws Exception {
		for(int i = 0; i < 100 && !l_condition.call(); i++) Thread.sleep(100);
		assertTrue(l_condition.call());
	}

	private String echo() throws Exception {
		wObject body = new wObject();
		new Data(h.inst).append(body);
		return body.toJSON(wDict.ACTION);
	}

	private Order order(String l_json) throws Exception {
		Order order = Order.get_order(h.inst, JsonWObject.parse(l_json));
		order.exec();
		return order;
	}

	// The service attaches a UDP detector handler; the detected interface is claimed for G1, which is reported as
	// plug-and-play, initialised on that interface and polls the device behind it.
	@Test
	public void pnp_service_claims_udp_gateway() throws Exception {
		gateway = new StandinDevice("G1");
		gateway.children.put("5", new StandinDevice("D5", "TEMPERATURE=20.0"));
		gateway.start(17101);
		Project project = start(PNP_SERVICE);
		await(() -> project.get_gateways().get(1L).is_initialized());
		assertTrue(echo().contains("{\"TYPE_ID\":10,\"SN\":1,\"LANG_ID\":0,\"ITEMS\":[{\"GATEWAY_UID\":null,\"VENDOR_ID\":30583,\"TYPE_ID\":1,\"UID\":\"G1\""));
		Device device = project.get_devices().get(1L);
		device.inquiry_request(false);
		await(() -> ENetworkStatus.OK == device.get_datashot().get_network_status());
		assertEquals(20.0f, device.get_datashot().get_measures().get(EMeasureType.TEMPERATURE.get_id()));
	}

	// SERVICE_EXEC runs the exec library with its records, reports progress and result; a second one meanwhile is BUSY.
	@Test
	public void service_exec() throws Exception {
		start("");
		String records = ",\"ITEMS\":[{\"ID\":1,\"NAME\":\"a\",\"VALUE\":\"300\",\"DATA\":\"\",\"REGEX\":\"\",\"READ_ONLY\":false,\"UPDATED\":false},"
			+ "{\"ID\":2,\"NAME\":\"b\",\"VALUE\":\"300\",\"DATA\":\"\",\"REGEX\":\"\",\"READ_ONLY\":false,\"UPDATED\":false}]}";
		EPROrder first = (EPROrder)order("{\"TYPE_ID\":11,\"SESSION_ID\":7,\"SN\":1,\"SERVICE_TYPE_ID\":2004287490,\"ACTION\":\"wait\"" + records);
		order("{\"TYPE_ID\":11,\"SESSION_ID\":7,\"SN\":2,\"SERVICE_TYPE_ID\":2004287490,\"ACTION\":\"wait\"" + records);
		await(() -> Byte.valueOf((byte)50).equals(first.get_progress()));
		String echo = echo();
		assertTrue(echo.contains("\"SN\":1,\"LANG_ID\":0,\"RESULT_ID\":10,\"PROGRESS\":50,\"SERVICE_TYPE_ID\":2004287490,\"ACTION\":\"wait\",\"ITEMS\":[{"));
		assertTrue(echo.contains("\"SN\":2,\"LANG_ID\":0,\"RESULT_ID\":5,\"PROGRESS\":100,"));
		await(() -> EProcResult.OK == first.get_epr());
		assertTrue(echo().contains("\"SN\":1,\"LANG_ID\":0,\"RESULT_ID\":0,\"PROGRESS\":100,"));
	}

	// BRIDGE_CONNECT / DATAPACKET / DISCONNECT reach the bridge service; its link's answer goes up as a DATAPACKET.
	@Test
	public void bridge() throws Exception {
		Project project = start(BRIDGE_SERVICE);
		await(() -> null != project.get_services().get(3L).get_instance());
		try(ServerSocket echo_port = new ServerSocket(17102, 1, InetAddress.getLoopbackAddress())) {
			echo_port.setSoTimeout(10000);
			String link = "{\"SESSION_ID\":10,\"SERVICE_ID\":3,\"PORT\":17102,\"TYPE_ID\":";
			order(link + "13}");
			try(Socket socket = echo_port.accept()) {
				await(() -> echo().contains("{\"SESSION_ID\":10,\"TYPE_ID\":16,\"LANG_ID\":0,\"SERVICE_ID\":3,\"PORT\":17102}"));
				wObject packet = JsonWObject.parse(link + "15,\"SN\":1}");
				packet.add(new wBytes(wDict.DATA, "ping".getBytes()));
				Order.get_order(h.inst, packet).exec();
				byte[] buffer = new byte[4];
				assertEquals(4, socket.getInputStream().read(buffer));
				socket.getOutputStream().write(buffer);
				await(() -> echo().contains("{\"SESSION_ID\":10,\"TYPE_ID\":15,\"LANG_ID\":0,\"SERVICE_ID\":3,\"PORT\":17102,\"SN\":1,\"DATA\":\"cGluZw==\"}"));
				order(link + "14}");
				await(() -> echo().contains("{\"SESSION_ID\":10,\"TYPE_ID\":17,\"LANG_ID\":0,\"SERVICE_ID\":3,\"PORT\":17102}"));
				assertEquals(-1, socket.getInputStream().read());
			}
		}
	}
}
