/*
 * Keeps the controller's persisted state in one directory: a config.properties file plus
 * project.dat and scenarios.dat, which hold serialized wObject trees read and written through
 * wlinks. load restores all three, save writes them back, and reset drops the project, scenarios
 * and licence and then saves. Most mutators are synchronized on the instance and many persist at
 * once. Two single-slot fields hand local project and scenario orders from push_* to pool_* under
 * the same lock.
 */
package ru.p5277.controller.base;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;

import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.orders.LocalProjectOrder;
import ru.p5277.controller.base.local.orders.LocalSCBOrder;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wObject;

public class Config {
	private c5277_instance root_inst;
	private File dir;
	private Properties props = new Properties();
	private Project project = null;
	private ScenariosBlock scenarios_block;
	/**
	 * Licence bytes and the project timestamp they were issued for; get_limit reports a limit
	 * unless both are set and match the current project.
	 */
	private byte[] license = null;
	private long license_timestamp = 0;
	/**
	 * Single-slot mailboxes: push_lpo and push_lso overwrite any pending order, and pool_lpo and
	 * pool_lso return it once and clear the slot, so a second pool returns null.
	 */
	private LocalProjectOrder lpo = null;
	private LocalSCBOrder lso = null;

	public Config(c5277_instance l_root_inst, String l_path) {
		root_inst = l_root_inst;
		dir = new File(l_path);
		// Starts with an empty block so scenarios_block is never null, even when no scenarios.dat
		// exists.
		scenarios_block = new ScenariosBlock(l_root_inst);
	}

	public synchronized void load() throws Exception {
		File file = new File(dir, "config.properties");
		// Without a properties file the getters fall back to their defaults, such as site_id -1
		// and extrascan false.
		if(file.exists()) {
			try(FileInputStream fis = new FileInputStream(file)) {
				props.load(fis);
			}
		}
		wObject w_project = read_wobj("project.dat");
		if(null != w_project) {
			project = new Project(root_inst, w_project);
			// A loaded project is enabled at once; without project.dat the project stays null.
			project.enable();
		}
		wObject w_scb = read_wobj("scenarios.dat");
		if(null != w_scb) {
			// The loaded block is applied onto the existing one rather than replacing the field.
			set_scenarios(new ScenariosBlock(root_inst, w_scb));
		}
	}

	public synchronized void save() {
		try {
			// The directory is created first so that the first save into a new path can write its
			// files.
			dir.mkdirs();
			// A null project makes write_wobj delete project.dat, so a reset project is not loaded
			// again on the next start.
			write_wobj("project.dat", null == project ? null : project.get_wobjs(true, true));
			write_wobj("scenarios.dat", scenarios_block.get_wobjs());
			try(FileOutputStream fos = new FileOutputStream(new File(dir, "config.properties"))) {
				props.store(fos, "c5277");
			}
		} catch(Exception ex) {
			root_inst.log(ex);
		}
	}

	public synchronized void reset() {
		if(null != project) {
			// The old project is disabled before its reference is dropped.
			project.disable();
		}
		project = null;
		scenarios_block.disable();
		scenarios_block = new ScenariosBlock(root_inst);
		// The licence is cleared but license_timestamp is kept; get_limit is still true because
		// the licence is null.
		license = null;
		save();
	}

	public int get_site_id() {
		// A missing site_id yields -1; a non-numeric value throws NumberFormatException.
		return Integer.parseInt(props.getProperty("site_id", "-1"));
	}

	public Long get_serial() {
		String serial = props.getProperty("serial");
		// Returns null until registrate has stored a serial.
		return null == serial ? null : Long.parseLong(serial);
	}

	public String get_key() {
		return props.getProperty("key");
	}

	public byte[] get_hash() {
		try {
			// SHA-256 of the key's UTF-8 bytes; with no key stored, get_key returns null, and the
			// resulting NullPointerException is caught so null is returned.
			return MessageDigest.getInstance("SHA-256").digest(get_key().getBytes("UTF-8"));
		} catch(Exception ex) {
			return null;
		}
	}

	public void registrate(long l_serial, String l_key) {
		props.setProperty("serial", Long.toString(l_serial));
		props.setProperty("key", l_key);
		save();
	}

	public Project get_project() {
		return project;
	}

	public synchronized void set_project(Project l_project) {
		// The previous project is disabled unless it already is; l_project must not be null, or
		// enable throws after the old project has already been replaced.
		if((null != project) && !project.is_disabled()) {
			project.disable();
		}
		project = l_project;
		project.enable();
	}

	public ScenariosBlock get_scenarios_block() {
		return scenarios_block;
	}

	public synchronized void set_scenarios(ScenariosBlock l_scenarios_block) throws Exception {
		// The given block applies itself onto the current one, so the field keeps the same object.
		l_scenarios_block.apply(scenarios_block);
	}

	public synchronized boolean project_reset(long l_timestamp) {
		// Succeeds only for the current project's timestamp: with a project at 5, a call with 4
		// returns false and leaves the project running.
		if((null == project) || (project.get_timestamp() != l_timestamp)) {
			return false;
		}
		project.disable();
		return true;
	}

	public synchronized boolean scb_reset(long l_timestamp) {
		if(scenarios_block.get_timestamp() != l_timestamp) {
			return false;
		}
		// A timestamp of 0 marks the block as reset without discarding it.
		scenarios_block.set_timestamp(0);
		return true;
	}

	public synchronized void push_lpo(LocalProjectOrder l_lpo) {
		lpo = l_lpo;
	}

	public synchronized LocalProjectOrder pool_lpo() {
		LocalProjectOrder result = lpo;
		lpo = null;
		return result;
	}

	public synchronized void push_lso(LocalSCBOrder l_lso) {
		lso = l_lso;
	}

	public synchronized LocalSCBOrder pool_lso() {
		LocalSCBOrder result = lso;
		lso = null;
		return result;
	}

	public boolean get_limit() {
		// True if there is no licence, no project, or the licence was issued for another project
		// timestamp: a licence for 7 with a project at 8 is limited.
		return (null == license) || (null == project) || (license_timestamp != project.get_timestamp());
	}

	public boolean get_extrascan_mode() {
		return Boolean.parseBoolean(props.getProperty("extrascan", "false"));
	}

	public synchronized byte[] update_license(byte[] l_license, long l_old_timestamp, long l_new_timestamp) {
		// The licence timestamp moves forward only if a licence exists and it matched the old
		// timestamp; l_license is returned unchanged and is not stored.
		if((null != license) && (license_timestamp == l_old_timestamp)) {
			license_timestamp = l_new_timestamp;
		}
		return l_license;
	}

	public synchronized void set_license(byte[] l_license, long l_project_timestamp) {
		license = l_license;
		license_timestamp = l_project_timestamp;
		// Saved before the project is enabled again.
		save();
		if(null != project) {
			project.enable();
		}
	}

	public String read_var(String l_name) {
		// Variables are stored under a "var." prefix, which keeps them apart from site_id, serial,
		// key and extrascan.
		return props.getProperty("var." + l_name);
	}

	public synchronized void write_var(String l_name, String l_value) {
		props.setProperty("var." + l_name, l_value);
		save();
	}

	private wObject read_wobj(String l_filename) throws Exception {
		File file = new File(dir, l_filename);
		if(!file.exists()) {
			return null;
		}
		// The whole file is read into memory and then parsed from a byte stream.
		IOSWLink wlink = new IOSWLink(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), null);
		wObject result = wObject.parse(wlink);
		wlink.close();
		return result;
	}

	private void write_wobj(String l_filename, wObject l_wobj) throws Exception {
		File file = new File(dir, l_filename);
		if(null == l_wobj) {
			// A null object removes the file; a failed delete is ignored.
			file.delete();
			return;
		}
		ByteWLink wlink = new ByteWLink(null, null);
		l_wobj.write(wlink);
		Files.write(file.toPath(), wlink.get_bytes());
	}
}
