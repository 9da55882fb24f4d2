// Stand-in for the wprot library: in-memory link reading a byte array and collecting what is written.
package ru.pp.w5277c.wprot.links;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

public class ByteWLink extends WLink {
	private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

	public ByteWLink(byte[] l_in, Object l_unused) {
		in = (null == l_in) ? null : new DataInputStream(new ByteArrayInputStream(l_in));
		out = bos;
	}

	public byte[] get_bytes() {
		return bos.toByteArray();
	}
}
