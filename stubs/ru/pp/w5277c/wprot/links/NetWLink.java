// Stand-in for the wprot library: network link (client form connects, listening form accepts connections).
package ru.pp.w5277c.wprot.links;

import java.io.IOException;
import ru.pp.w5277c.wprot.LogHandler;

public abstract class NetWLink extends WLink {
	protected LogHandler log;
	protected int timeout;

	public LogHandler get_log() {
		return log;
	}

	public abstract void open() throws IOException;

	public abstract NetWLink accept() throws IOException;

	public abstract String get_remote();
}
