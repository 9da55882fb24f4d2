// Stand-in for the wprot library: one connection to the server, reopened when it drops; requests by sequence number.
package ru.pp.w5277c.wprot.app;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

public class WClient extends WReceiver {
	private final NetWLink link;
	private final int timeout;
	private final AtomicInteger seq_num = new AtomicInteger();
	private final ConcurrentHashMap<Integer, BlockingQueue<wPacket>> waiting = new ConcurrentHashMap<>();
	private final Thread thread;
	private volatile boolean alive = true;
	private volatile boolean connected = false;
	private Enum<?> codes;
	private Enum<?> dict;

	public WClient(NetWLink l_link, int l_timeout, RecvHandler l_handler) {
		super(l_handler);
		link = l_link;
		timeout = l_timeout;
		thread = new Thread(this::run, "WClient");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		while(alive) {
			try {
				link.open();
				connected = true;
				String remote = link.get_remote();
				link.get_log().info("Connected to " + remote);
				while(true) {
					wPacket packet = new wPacket(link);
					log("<", packet);
					if(packet.is_request()) new Thread(() -> answer(link, packet, remote)).start();
					else {
						BlockingQueue<wPacket> queue = waiting.get(packet.get_sn());
						if(null != queue) queue.offer(packet);
					}
				}
			} catch(Exception ex) {
				if(connected) link.get_log().info("Disconnected: " + ex);
			}
			connected = false;
			link.close();
			try {
				Thread.sleep(1000);
			} catch(InterruptedException ex) {
			}
		}
	}

	private void log(String l_dir, wPacket l_packet) {
		if(null != codes) link.get_log().info(l_dir + l_packet.toString(codes) + l_packet.get_body().toJSON(dict));
	}

	public void set_dicts(Enum<?> l_codes, Enum<?> l_dict) {
		codes = l_codes;
		dict = l_dict;
	}

	public int get_seq_num() {
		return seq_num.incrementAndGet();
	}

	public wPacket communicate(wPacket l_packet) throws Exception {
		BlockingQueue<wPacket> queue = new ArrayBlockingQueue<>(1);
		waiting.put(l_packet.get_sn(), queue);
		try {
			if(!connected) throw new IOException("Not connected");
			log(">", l_packet);
			l_packet.write(link);
			wPacket result = queue.poll(timeout, TimeUnit.MILLISECONDS);
			if(null == result) throw new SocketTimeoutException("No response, sn:" + l_packet.get_sn());
			return result;
		} finally {
			waiting.remove(l_packet.get_sn());
		}
	}

	public void shutdown() {
		alive = false;
		link.close();
		thread.interrupt();
	}
}
