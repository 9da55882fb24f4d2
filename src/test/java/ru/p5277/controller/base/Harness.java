/*
 * Builds a controller instance on a temporary working folder for tests. The constructor writes
 * config.properties with site_id=0 placed before the given text, copies each jar from the libs.dir
 * folder (target/libs by default) into the folder's libs, and captures every log line in lines.
 * start launches the instance, project installs a parsed JSON project, request sends packets
 * through a wprot client created on first use, and stop shuts both down and deletes the folder.
 * Construct, then start, before calling project or request.
 */
package ru.p5277.controller.base;

import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.log.Log;
import ru.p5277.controller.base.log.LogRecord;
import ru.pp.w5277c.wprot.LogHandler;
import ru.pp.w5277c.wprot.app.WClient;
import ru.pp.w5277c.wprot.links.TCPWLink;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;
import standin.server.JsonWObject;

// Test support: a controller on a fresh working folder (site id 0, server at localhost:l_server_port),
// with the stand-in library jars the build packed, and a wprot client on loopback port 15277.
public class Harness {
	/**
	 * Drops every message; it is given to the TCP link so that client-side link chatter stays out
	 * of the output.
	 */
	public static final LogHandler QUIET = new LogHandler() {
		public void info(Object l_obj) {}
		public void error(Object l_obj) {}
		public void panic(Object l_obj) {}
	};
	public final File dir;
	public final c5277_instance inst;
	/**
	 * Log text in arrival order; the log method and logged both synchronize on this list, so the
	 * two sides do not interleave.
	 */
	public final LinkedList<String> lines = new LinkedList<>();
	private WClient client = null;
	/**
	 * Pre-incremented for each attempt, so the first packet carries 1 and every retry gets a new
	 * number.
	 */
	private int sn = 0;

	public Harness(String l_config) throws Exception {
		dir = Files.createTempDirectory("c5277").toFile();
		Files.write(new File(dir, "config.properties").toPath(), ("site_id=0\n" + l_config).getBytes("UTF-8"));
		File libs = new File(System.getProperty("libs.dir", "target/libs"));
		new File(dir, "libs").mkdirs();
		// listFiles returns null when the folder is missing, and that case is treated as no jars
		// rather than a failure.
		for(File jar : null == libs.listFiles() ? new File[0] : libs.listFiles()) {
			Files.copy(jar.toPath(), new File(dir, "libs/" + jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// The log keeps no records (get_records returns null). It only formats each message as a
		// LogRecord, stores the text, and prints it when the harness.log system property is set.
		inst = new c5277_instance(new Log() {
			public LinkedList<LogRecord> get_records() { return null; }
			public void put_record(LogRecord l_record) {}
			public void set_informed(Collection<LogRecord> l_records) {}
			public void log(ELogType l_type, String l_tag, Object l_record) {
				String line = new LogRecord(System.currentTimeMillis(), l_type, l_tag, l_record).toString();
				synchronized(lines) { lines.add(line); }
				if(null != System.getProperty("harness.log")) System.out.println(line);
			}
		}, "test");
	}

	public Harness start(int l_server_port) throws Exception {
		// Config and Loader both get the working folder path, so they read the config.properties
		// and libs written by the constructor.
		inst.start(-1, l_server_port, new Config(inst, dir.getPath()), new Loader(dir.getPath()), null);
		return this;
	}

	public Project project(String l_json) throws Exception {
		Project project = new Project(inst, JsonWObject.parse(l_json));
		// Installing through the config is what puts the project in use; the same Project is
		// returned so tests can reach its devices.
		inst.get_config().set_project(project);
		return project;
	}

	public synchronized wPacket request(EProtocolCode l_code, wObject l_body) throws Exception {
		if(null == client) {
			client = new WClient(new TCPWLink("127.0.0.1", c5277_instance.CLIENT_PORT, 15000, QUIET), 15000, null);
		}
		// Any exception is retried after 100 ms. Attempts i = 0 to 50 fail silently and the
		// failure at i = 51 is rethrown, so up to 52 tries span about 5 s, giving the client port
		// time to open after start.
		for(int i = 0; ; i++) {
			try {
				return client.communicate(new wPacket(2, ++sn, l_code, l_body));
			} catch(Exception ex) {
				if(i > 50) throw ex;
				Thread.sleep(100);
			}
		}
	}

	public boolean logged(String l_text) {
		synchronized(lines) {
			for(String line : lines) {
				if(line.contains(l_text)) return true;
			}
		}
		return false;
	}

	public void stop() throws Exception {
		if(null != client) client.shutdown();
		inst.shutdown();
		// Reverse ordering puts each file before the folder that holds it, so every folder is
		// already empty when its delete runs.
		Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
	}
}
