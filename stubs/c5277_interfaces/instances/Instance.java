// Stand-in for the c5277_interfaces library: base of every driver instance (and of the controller itself).
package c5277_interfaces.instances;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;

import java.util.HashMap;

public abstract class Instance{
	public static abstract class ProgressHandler{
		// l_epr null: progress only, otherwise finished with that result
		public abstract void update(EProcResult l_epr, int l_percents);
	}

	protected final LogHandler log_handler;
	protected long time_delta;
	protected String uid;
	protected Instance inst = this;

	public Instance(LogHandler l_log_handler, long l_time_delta) {
		log_handler = l_log_handler;
		time_delta = l_time_delta;
	}

	public void log(Object l_record) {log(ELogType.INF, l_record);}
	public void log(ELogType l_type, Object l_record) {log(l_type, getClass().getSimpleName(), l_record);}
	public void log(ELogType l_type, String l_tag, Object l_record) {log_handler.log(l_type, l_tag, l_record);}

	public String get_uid() {return uid;}
	public void update_time_delta(long l_time_delta) {time_delta = l_time_delta;}
	public void disable() {}

	public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {return EProcResult.UNSUPPORTED;}
	public EProcResult exec(ECommandType l_type, int l_channel_num, byte[] l_param) {return EProcResult.UNSUPPORTED;}
	public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {return EProcResult.UNSUPPORTED;}
	public EProcResult get_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return EProcResult.UNSUPPORTED;}
	public EProcResult set_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return EProcResult.UNSUPPORTED;}
	public EProcResult restart(boolean l_uid_addressing) {return EProcResult.UNSUPPORTED;}
	public EProcResult reset(boolean l_uid_addressing) {return EProcResult.UNSUPPORTED;}
	public EProcResult full_reset(boolean l_uid_addressing) {return EProcResult.UNSUPPORTED;}
	public EProcResult fw_update(byte[] l_data, byte[] l_crc, ProgressHandler l_ph) throws Exception {return EProcResult.UNSUPPORTED;}
}
