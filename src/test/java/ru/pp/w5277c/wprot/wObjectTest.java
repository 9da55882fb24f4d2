package ru.pp.w5277c.wprot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import org.junit.Test;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.app.WServer;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;

public class wObjectTest {
	@Test
	public void tree_survives_encoding() throws Exception {
		wObject root = new wObject();
		root.add(new wNumber(wDict.ID, 7));
		root.add(new wNumber(wDict.TIME, 1234567890123L));
		root.add(new wNumber(wDict.OFFSET, -5));
		root.add(new wNumber(wDict.VALUE, 2.5));
		root.add(new wNumber(wDict.LOCK, true));
		root.add(new wNumber(wDict.MODE, (Integer)null));
		root.add(new wString(wDict.NAME, "Кухня \"1\""));
		root.add(new wString(wDict.COMMENT, null));
		root.add(new wBytes(wDict.HASH, new byte[] {0, -1, 127}));
		wObject controller = new wObject(wDict.CONTROLLER);
		controller.add(new wNumber(wDict.SERIAL, 0x5277L));
		root.add(controller);
		wArray devices = new wArray(wDict.DEVICES);
		wObject device = new wObject();
		device.add(new wNumber(wDict.ID, 3));
		devices.add(device);
		root.add(devices);
		wArray users = new wArray(wDict.USERS);
		users.add(new wNumber(1L));
		users.add(new wNumber(2L));
		root.add(users);

		ByteWLink out = new ByteWLink(null, null);
		root.write(out);
		wObject parsed = wObject.parse(new IOSWLink(new ByteArrayInputStream(out.get_bytes()), null));

		assertEquals(root.toJSON(wDict.ACTION), parsed.toJSON(wDict.ACTION));
		assertTrue(parsed.toJSON(wDict.ACTION).contains("\"USERS\":[1,2]"));
		assertEquals(Integer.valueOf(7), parsed.get(wDict.ID).getInteger());
		assertEquals(Long.valueOf(-5), parsed.get(wDict.OFFSET).getLong());
		assertTrue(parsed.get(wDict.LOCK).getBoolean());
		assertNull(parsed.get(wDict.MODE).getInteger());
		assertEquals("Кухня \"1\"", parsed.get(wDict.NAME).getString());
		assertArrayEquals(new byte[] {0, -1, 127}, parsed.get(wDict.HASH).getBytes());
		assertEquals(Long.valueOf(3), ((wArray)parsed.get(wDict.DEVICES)).getItems().get(0).get(wDict.ID).getLong());
		assertNull(parsed.get(wDict.TITLE));
	}

	@Test
	public void server_answers_client() throws Exception {
		LogHandler log = new LogHandler() {
			public void info(Object l_obj) {}
			public void error(Object l_obj) {}
			public void panic(Object l_obj) {}
		};
		String[] remote = new String[1];
		WServer server = new WServer(new TCPWLink(25277, 3000, log), (l_receiver, l_packet, l_remote_addr) -> {
			remote[0] = l_remote_addr;
			wPacket response = new wPacket(EProtocolCode.OK);
			response.get_body().add(new wNumber(wDict.VALUE, l_packet.get_body().get(wDict.VALUE).getLong() + 1));
			response.set_sn(l_packet.get_sn());
			return response;
		}, 2, 4, 3000);
		WClient client = new WClient(new TCPWLink("127.0.0.1", 25277, 3000, log), 3000, null);
		try {
			wObject body = new wObject();
			body.add(new wNumber(wDict.VALUE, 41));
			wPacket request = new wPacket(2, client.get_seq_num(), EProtocolCode.CNTR_ECHO, body);
			wPacket response = null;
			for(int i = 0; null == response; i++) {
				try {
					response = client.communicate(request);
				} catch(IOException ex) {
					if(30 == i) throw ex;
					Thread.sleep(100);
				}
			}
			assertFalse(response.is_request());
			assertEquals(request.get_sn(), response.get_sn());
			assertEquals(EProtocolCode.OK.get_id(), response.get_code());
			assertEquals(Long.valueOf(42), response.get_body().get(wDict.VALUE).getLong());
			assertTrue(remote[0], remote[0].matches("/127\\.0\\.0\\.1:\\d+"));
		} finally {
			client.shutdown();
			server.shutdown();
		}
	}
}
