// Stand-in for the wprot library: link over an input and/or output stream.
package ru.pp.w5277c.wprot.links;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class IOSWLink extends WLink {
	public IOSWLink(InputStream l_in, OutputStream l_out) {
		in = (null == l_in) ? null : new DataInputStream(l_in);
		out = l_out;
	}
}
