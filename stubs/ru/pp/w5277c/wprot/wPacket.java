// Stand-in for the wprot library: packet = header (type, sn, code, body length) + encoded body.
package ru.pp.w5277c.wprot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import ru.pp.w5277c.wprot.links.WLink;

public class wPacket {
	public static final int TYPE_RESPONSE = 1;
	public static final int TYPE_REQUEST = 2;

	private int type;
	private int sn;
	private int code;
	private wObject body;
	private long parse_time;

	public wPacket(int l_type, int l_sn, Enum<?> l_code, wObject l_body) {
		type = l_type;
		sn = l_sn;
		code = code_id(l_code);
		body = l_body;
	}

	public wPacket(Enum<?> l_code) {
		this(TYPE_RESPONSE, 0, l_code, new wObject());
	}

	public wPacket(WLink l_link) throws Exception {
		DataInputStream dis = l_link.get_in();
		type = dis.readUnsignedByte();
		sn = dis.readInt();
		code = dis.readInt();
		byte[] data = new byte[dis.readInt()];
		long timestamp = System.currentTimeMillis();
		dis.readFully(data);
		body = wObject.decode(new DataInputStream(new ByteArrayInputStream(data)));
		parse_time = System.currentTimeMillis() - timestamp;
	}

	private static int code_id(Enum<?> l_code) {
		try {
			return ((Number)l_code.getDeclaringClass().getMethod("get_id").invoke(l_code)).intValue();
		} catch(Exception ex) {
			return l_code.ordinal();
		}
	}

	public void write(WLink l_link) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		body.encode(new DataOutputStream(bos));
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(result);
		dos.writeByte(type);
		dos.writeInt(sn);
		dos.writeInt(code);
		dos.writeInt(bos.size());
		bos.writeTo(dos);
		l_link.write(result.toByteArray());
	}

	public int get_code() {
		return code;
	}

	public int get_sn() {
		return sn;
	}

	public void set_sn(int l_sn) {
		sn = l_sn;
	}

	public boolean is_request() {
		return TYPE_REQUEST == type;
	}

	public wObject get_body() {
		return body;
	}

	public long get_parse_time() {
		return parse_time;
	}

	public String toString(Enum<?> l_codes) {
		String name = Integer.toString(code);
		for(Enum<?> item : l_codes.getDeclaringClass().getEnumConstants()) {
			if(code_id(item) == code) name = item.name();
		}
		return (is_request() ? "REQ" : "RESP") + "[sn:" + sn + ", code:" + name + "]";
	}
}
