package ru.pp.w5277c.wprot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import org.junit.Test;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;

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
}
