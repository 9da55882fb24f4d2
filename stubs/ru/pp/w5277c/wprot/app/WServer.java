// Stand-in for the wprot library: accepts connections on its port and answers each request through the RecvHandler.
package ru.pp.w5277c.wprot.app;

import java.io.IOException;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

public class WServer extends WReceiver {
	private final NetWLink link;
	private volatile boolean alive = true;

	public WServer(NetWLink l_link, RecvHandler l_handler, int l_in_channels, int l_out_channels, int l_timeout) throws IOException {
		super(l_handler);
		link = l_link;
		link.open();
		Thread thread = new Thread(this::run, "WServer");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		while(alive) {
			try {
				NetWLink conn = link.accept();
				new Thread(() -> serve(conn)).start();
			} catch(Exception ex) {
				if(alive) link.get_log().error(ex);
			}
		}
	}

	private void serve(NetWLink l_conn) {
		String remote = l_conn.get_remote();
		link.get_log().info("Connected " + remote);
		try {
			while(alive) {
				wPacket packet = new wPacket(l_conn);
				if(packet.is_request()) answer(l_conn, packet, remote);
			}
		} catch(Exception ex) {
		}
		l_conn.close();
		link.get_log().info("Disconnected " + remote);
	}

	public void shutdown() {
		alive = false;
		link.close();
	}
}
