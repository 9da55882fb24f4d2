// Stand-in for the wprot library: transport of raw bytes; a packet or object is written with one write() call.
package ru.pp.w5277c.wprot.links;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class WLink {
	protected DataInputStream in;
	protected OutputStream out;

	public DataInputStream get_in() {
		return in;
	}

	public synchronized void write(byte[] l_data) throws IOException {
		out.write(l_data);
		out.flush();
	}

	public void close() {
		try {
			if(null != in) in.close();
		} catch(Exception ex) {
		}
		try {
			if(null != out) out.close();
		} catch(Exception ex) {
		}
	}
}
