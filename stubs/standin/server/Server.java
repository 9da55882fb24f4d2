// Stands in for the p5277 server, which commands many controllers; a plain stand-in. It registers controllers, logs them in,
// answers their echoes (and prints what each request carried), serves the contents of its folder in download chunks
// (project.json, scenarios.json, libs/*.jar with their index, last_ver.dat) and pushes CNTR_INFORM requests over each
// controller's own connection. It never sends a licence.
// Usage: java -cp ... standin.server.Server <port> <folder>
package standin.server;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import ru.pp.w5277c.wprot.wString;

public class Server {
	private static final int CHUNK = 1024;
	private final File dir;
	private final TCPWLink listener;
	private final Thread thread;
	private final AtomicLong serials = new AtomicLong(System.currentTimeMillis());
	private final AtomicLong ids = new AtomicLong();
	private final Random random = new Random();
	private final Map<Long, byte[]> contents = new ConcurrentHashMap<>();
	private final List<NetWLink> links = new CopyOnWriteArrayList<>();
	public final Set<Long> sessions = ConcurrentHashMap.newKeySet();
	public final List<String> requests = Collections.synchronizedList(new LinkedList<String>());
	public volatile wObject project;
	public volatile wObject scenarios;
	public volatile long time_shift = 0;
	public volatile Boolean logging = null;
	public volatile Integer log_level = null;

	public Server(int l_port, String l_folder) throws Exception {
		dir = new File(l_folder);
		project = read("project.json");
		scenarios = read("scenarios.json");
		listener = new TCPWLink(l_port, 0, null);
		listener.open();
		thread = new Thread(this::accept, "Server");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] l_args) throws Exception {
		new Server(Integer.parseInt(l_args[0]), l_args[1]).thread.join();
	}

	private wObject read(String l_filename) throws Exception {
		File file = new File(dir, l_filename);
		return file.exists() ? JsonWObject.read(file.getPath()) : null;
	}

	private void accept() {
		try {
			while(true) {
				NetWLink link = listener.accept();
				new Thread(() -> serve(link)).start();
			}
		} catch(Exception ex) {
		}
	}

	private void serve(NetWLink l_link) {
		links.add(l_link);
		boolean announced = false;
		try {
			while(true) {
				wPacket packet = new wPacket(l_link);
				EProtocolCode code = EProtocolCode.fromId(packet.get_code());
				String json = packet.get_body().toJSON(wDict.ACTION);
				if(EProtocolCode.DOWNLOAD != code) System.out.println(packet.toString(EProtocolCode.OK) + " " + json);
				if(!packet.is_request()) continue;
				requests.add(code + " " + json);
				if(1000 < requests.size()) requests.remove(0);
				wPacket response = answer(code, packet.get_body());
				response.set_sn(packet.get_sn());
				response.write(l_link);
				if(EProtocolCode.CNTR_ECHO == code && EProtocolCode.OK.get_id() == response.get_code() && !announced) {
					announced = true;
					inform(timestamps());
				}
			}
		} catch(Exception ex) {
		}
		links.remove(l_link);
		l_link.close();
	}

	private wPacket answer(EProtocolCode l_code, wObject l_body) throws Exception {
		wObject result = new wObject();
		Long session = l_body.contains(wDict.SESSION_ID) ? l_body.get(wDict.SESSION_ID).getLong() : null;
		Long id = l_body.contains(wDict.ID) ? l_body.get(wDict.ID).getLong() : null;
		switch(l_code) {
			case CNTR_REGISTRATE:
				long serial = serials.incrementAndGet();
				result.add(new wString(wDict.SERIAL, Long.toHexString(serial)));
				result.add(new wString(wDict.KEY, key(serial)));
				break;
			case CNTR_LOGIN:
				if(!Arrays.equals(sha256(key(l_body.get(wDict.SERIAL).getLong())), l_body.get(wDict.HASH).getBytes())) {
					return new wPacket(EProtocolCode.ACCESS_DENIED);
				}
				session = random.nextLong() & Long.MAX_VALUE;
				sessions.add(session);
				result.add(new wNumber(wDict.SESSION_ID, session));
				result.add(new wNumber(wDict.TIME, System.currentTimeMillis() + time_shift));
				break;
			case CNTR_LOGOUT:
				sessions.remove(session);
				break;
			default:
				if(!sessions.contains(session)) {
					return new wPacket(EProtocolCode.INVALID_SESSION);
				}
				switch(l_code) {
					case CNTR_ECHO:
						result.add(new wNumber(wDict.TIME, System.currentTimeMillis() + time_shift));
						if(null != logging) result.add(new wNumber(wDict.LOGGING, logging));
						if(null != log_level) result.add(new wNumber(wDict.LOG_LEVEL, log_level));
						break;
					case DOWNLOAD_INIT:
						byte[] data = content(EContentType.fromInt(l_body.get(wDict.CONTENT_TYPE_ID).getInteger()));
						if(null == data) {
							return new wPacket(EProtocolCode.ABSENT);
						}
						result.add(new wNumber(wDict.ID, put(data)));
						result.add(new wNumber(wDict.LENGTH, data.length));
						break;
					case DOWNLOAD:
						byte[] content = contents.get(id);
						int offset = l_body.get(wDict.OFFSET).getInteger();
						result.add(new wBytes(wDict.DATA, Arrays.copyOfRange(content, offset, Math.min(content.length, offset + CHUNK))));
						break;
					case DOWNLOAD_DONE:
						contents.remove(id);
						break;
					default:
						return new wPacket(EProtocolCode.UNSUPPORTED);
				}
		}
		return new wPacket(wPacket.TYPE_RESPONSE, 0, EProtocolCode.OK, result);
	}

	private byte[] content(EContentType l_type) throws Exception {
		wObject result = (EContentType.PROJECT == l_type) ? project : (EContentType.SCENARIOS == l_type) ? scenarios : new wArray(null);
		if(null == result) {
			return null;
		}
		if(EContentType.LIBRARIES_INFO == l_type) {
			File[] files = new File(dir, "libs").listFiles();
			for(File file : null == files ? new File[0] : files) {
				String name = file.getName();
				wObject item = new wObject();
				item.add(new wNumber(wDict.ID, put(Files.readAllBytes(file.toPath()))));
				item.add(new wNumber(wDict.TYPE_ID, EContentType.valueOf(name.substring(0, name.lastIndexOf('_'))).get_id()));
				item.add(new wString(wDict.FILENAME, name));
				item.add(new wNumber(wDict.LENGTH, file.length()));
				result.add(item);
			}
		}
		ByteWLink link = new ByteWLink(null, null);
		result.write(link);
		return link.get_bytes();
	}

	public long put(byte[] l_data) {
		long id = ids.incrementAndGet();
		contents.put(id, l_data);
		return id;
	}

	// The key of a serial (so the stand-in keeps no list of its controllers); the controller logs in with SHA-256 of the key
	private static String key(long l_serial) throws Exception {
		StringBuilder sb = new StringBuilder();
		for(byte b : sha256("p5277 stand-in " + l_serial)) sb.append(String.format("%02x", b));
		return sb.toString();
	}

	private static byte[] sha256(String l_text) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(l_text.getBytes("UTF-8"));
	}

	// Inform body with the timestamps of the project and scenarios block the server holds
	public wObject timestamps() {
		wObject result = new wObject();
		if(null != project) result.add(new wNumber(wDict.PROJECT_TIMESTAMP, project.get(wDict.TIMESTAMP).getLong()));
		if(null != scenarios) result.add(new wNumber(wDict.SCENARIOS_TIMESTAMP, scenarios.get(wDict.TIMESTAMP).getLong()));
		return result;
	}

	// Pushes a CNTR_INFORM request with this body to every connected controller
	public void inform(wObject l_body) throws Exception {
		for(NetWLink link : links) {
			System.out.println("> CNTR_INFORM " + l_body.toJSON(wDict.ACTION));
			new wPacket(wPacket.TYPE_REQUEST, (int)ids.incrementAndGet(), EProtocolCode.CNTR_INFORM, l_body).write(link);
		}
	}

	// Pushes a VERSION_UPDATE order for the folder's last_ver.dat
	public void version_update() throws Exception {
		byte[] data = Files.readAllBytes(new File(dir, "last_ver.dat").toPath());
		inform(JsonWObject.parse("{\"ORDERS\":[{\"TYPE_ID\":" + EControllerOrderType.VERSION_UPDATE.get_id() + ",\"ID\":" + put(data) + ",\"LENGTH\":" + data.length + "}]}"));
	}

	public boolean received(String l_text) {
		synchronized(requests) {
			for(String request : requests) {
				if(request.contains(l_text)) return true;
			}
		}
		return false;
	}

	public void stop() {
		listener.close();
		for(NetWLink link : links) link.close();
	}
}
