// Stand-in for a field device (and for a gateway with devices behind it, by bus address): a loopback TCP and UDP
// responder with a one-line text protocol. It holds measure values (NAME[.channel]=value, NAME an EMeasureType),
// answers POLL with them, applies and records commands (EXEC TYPE channel [hexparam]) and orders
// (INFO, CONF [id=value;..], DISCOVERY, RESTART, RESET, FULL_RESET, FW hexdata), says on TOUCH whether it has news,
// hands a queued push out on WAIT (no reply when none) and its queued events (BUTTON num code, EXECUTE channel)
// on EVENTS. "@addr request" goes to the child at that bus address.
// Run: java standin.devices.StandinDevice <port> [<bus addr>=<child uid> ...]
package standin.devices;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class StandinDevice {
	public final String uid;
	public final Map<String, String> values = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<>());
	public final Map<String, StandinDevice> children = new HashMap<>();
	public final List<String> received = Collections.synchronizedList(new LinkedList<>());
	public final LinkedBlockingQueue<String> pushes = new LinkedBlockingQueue<>();
	public final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
	public volatile byte[] firmware = null;
	private volatile boolean news = false;
	private ServerSocket tcp;
	private DatagramSocket udp;
	private final List<Thread> listeners = new LinkedList<>();

	public StandinDevice(String l_uid, String... l_values) {
		uid = l_uid;
		for(String value : l_values) {
			String[] kv = value.split("=", 2);
			values.put(kv[0], kv[1]);
		}
		config.put("1", "standin");
	}

	public static void main(String[] l_args) throws Exception {
		StandinDevice device = new StandinDevice("D" + l_args[0], "TEMPERATURE=21.5", "STATE=0");
		for(int i = 1; i < l_args.length; i++) {
			String[] kv = l_args[i].split("=", 2);
			device.children.put(kv[0], new StandinDevice(kv[1], "TEMPERATURE=20.0", "STATE=0"));
		}
		device.start(Integer.parseInt(l_args[0]));
		System.out.println("standin device " + device.uid + " on 127.0.0.1:" + l_args[0] + " tcp+udp, children " + device.children.keySet());
		Thread.currentThread().join();
	}

	public void set(String l_name, String l_value) {
		values.put(l_name, l_value);
		news = true;
	}

	public String answer(String l_request) {
		String[] parts = l_request.trim().split(" ", 2);
		String arg = 1 < parts.length ? parts[1] : "";
		if(parts[0].startsWith("@")) {
			StandinDevice child = children.get(parts[0].substring(1));
			return null == child ? null : child.answer(arg);
		}
		switch(parts[0]) {
			case "POLL":
				news = false;
				return join(values);
			case "TOUCH":
				return news ? "1" : "0";
			case "WAIT":
				return pushes.poll();
			case "EVENTS":
				LinkedList<String> list = new LinkedList<>();
				events.drainTo(list);
				return String.join(";", list);
			case "INFO":
				return "UID=" + uid + ";FW=1.0;PCB=1";
			case "DISCOVERY":
				return join(config);
			case "CONF":
				if(!arg.isEmpty()) {
					received.add(l_request.trim());
					for(String item : arg.split(";")) {
						String[] kv = item.split("=", 2);
						config.put(kv[0], kv[1]);
					}
				}
				return join(config);
			case "FW":
				received.add("FW");
				firmware = hex(arg);
				return "OK";
			case "EXEC":
				received.add(l_request.trim());
				return exec(arg.split(" "));
			case "RESTART":
			case "RESET":
			case "FULL_RESET":
				received.add(parts[0]);
				return "OK";
			default:
				return "UNSUPPORTED";
		}
	}

	private String exec(String[] l_args) {
		String key = "0".equals(l_args[1]) ? "" : "." + l_args[1];
		switch(l_args[0]) {
			case "TURN_ON":
				values.put("STATE" + key, "1");
				return "OK";
			case "TURN_OFF":
				values.put("STATE" + key, "0");
				return "OK";
			case "SWITCH":
				values.put("STATE" + key, "1".equals(values.get("STATE" + key)) ? "0" : "1");
				return "OK";
			case "SET_VALUE":
				values.put("VOLTAGE" + key, new String(hex(2 < l_args.length ? l_args[2] : ""), StandardCharsets.UTF_8));
				return "OK";
			default:
				return "UNSUPPORTED";
		}
	}

	public StandinDevice start(int l_port) throws Exception {
		tcp = new ServerSocket(l_port, 50, InetAddress.getLoopbackAddress());
		udp = new DatagramSocket(l_port, InetAddress.getLoopbackAddress());
		listeners.add(thread(() -> {
			while(!tcp.isClosed()) {
				Socket socket = tcp.accept();
				thread(() -> {
					try(Socket s = socket) {
						BufferedReader reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
						for(String line = reader.readLine(); null != line; line = reader.readLine()) {
							String reply = answer(line);
							if(null != reply) s.getOutputStream().write((reply + "\n").getBytes(StandardCharsets.UTF_8));
						}
					}
				});
			}
		}));
		listeners.add(thread(() -> {
			byte[] buffer = new byte[65536];
			while(!udp.isClosed()) {
				DatagramPacket request = new DatagramPacket(buffer, buffer.length);
				udp.receive(request);
				String reply = answer(new String(request.getData(), 0, request.getLength(), StandardCharsets.UTF_8));
				if(null != reply) {
					byte[] data = reply.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(data, data.length, request.getSocketAddress()));
				}
			}
		}));
		return this;
	}

	// returns once the ports are free again
	public void stop() throws Exception {
		if(null != tcp) tcp.close();
		if(null != udp) udp.close();
		for(Thread listener : listeners) listener.join();
	}

	private static String join(Map<String, String> l_map) {
		StringBuilder sb = new StringBuilder();
		synchronized(l_map) {
			for(Map.Entry<String, String> entry : l_map.entrySet()) {
				sb.append(0 == sb.length() ? "" : ";").append(entry.getKey()).append("=").append(entry.getValue());
			}
		}
		return sb.toString();
	}

	private static byte[] hex(String l_text) {
		byte[] result = new byte[l_text.length() / 2];
		for(int i = 0; i < result.length; i++) {
			result[i] = (byte)Integer.parseInt(l_text.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	private interface Job {void run() throws Exception;}

	private static Thread thread(Job l_job) {
		Thread thread = new Thread(() -> {
			try {
				l_job.run();
			} catch(Exception ignore) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
