// Stand-in for a device driver plug-in (DEVICE_LIBRARY 0x77770001): polls a standin.devices.StandinDevice through the
// interface it is given (TCP_IP, UDP_IP or a stand-in gateway's child interface), fetching its queued BUTTON/EXECUTE
// events as ButtonEvent/CommandEvent, runs commands and device orders on it, and pushes the device's queued data (WAIT)
// through DeviceHandler.event, read on its own copy of a UDP_IP. With no interface it holds the values itself.
// On a SERVER_BRIDGE interface the poll goes up to the server (IN_ORDER) and the server's answer (NAME=value;.. or a
// flat JSON object) comes back through DeviceHandler.event.
package standin.drivers;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.DeviceHandler;
import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.ButtonEvent;
import c5277_interfaces.events.CommandEvent;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class StandinDriver extends DeviceEvInstance {
	private Link link;
	private final AtomicBoolean receiving = new AtomicBoolean();

	public StandinDriver(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public EProcResult init(Instance l_parent, Interface l_iface, HashMap<Integer, String> l_params) {
		super.init(l_parent, l_iface, l_params);
		link = new Link(l_iface, uid);
		return EProcResult.OK;
	}

	@Override
	public void receiver_init(DeviceHandler l_handler) {
		super.receiver_init(l_handler);
		try {
			Interface own = null == iface || EInterfaceType.UDP_IP != iface.get_type() ? null : iface.create_instance();
			if(null == own || receiving.getAndSet(true)) return;
			Link.listen(own, receiving, l_push -> handler.event(this, new Packet(l_push.getBytes(StandardCharsets.UTF_8))));
		} catch(Exception ex) {
			log(ex);
		}
	}

	@Override
	public void shutdown() {receiving.set(false);}

	@Override
	public EProcResult event(Packet l_packet, HashMap<Integer, Object> l_measures) {return Link.measures(Link.text(l_packet), l_measures);}

	@Override
	public EProcResult connect(HashMap<Integer, String> l_params) {return link.connect();}

	@Override
	public EProcResult disconnect() {return link.disconnect();}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
		Packet reply = link.send("POLL");
		if(EProcResult.IN_ORDER == reply.get_result()) return EProcResult.IN_ORDER;
		EProcResult result = Link.measures(Link.text(reply), l_measures);
		String events = EProcResult.OK == result ? link.ask("EVENTS") : null;
		for(String event : null == events || events.isEmpty() ? new String[0] : events.split(";")) {
			String[] parts = event.split(" ");
			l_events.put(l_events.size(), "BUTTON".equals(parts[0])
					? new ButtonEvent(System.currentTimeMillis(), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))
					: new CommandEvent(System.currentTimeMillis(), false, ECommandSource.CLIENT, ECommandType.EXECUTE, Integer.parseInt(parts[1]), null));
		}
		return result;
	}

	@Override
	public EProcResult exec(ECommandType l_type, int l_channel_num, byte[] l_param) {return link.exec(l_type, l_channel_num, l_param);}

	@Override
	public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
		String reply = link.ask("INFO");
		if(null == reply) return EProcResult.BAD_CONNECTION;
		HashMap<String, String> map = Link.map(reply);
		l_info.set(map.get("UID"), null, map.get("FW"), "standin", map.get("PCB"), null, 0, false, false);
		return EProcResult.OK;
	}

	@Override
	public EProcResult get_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return Link.config(link.ask("CONF"), l_crs);}

	@Override
	public EProcResult set_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return Link.config(link.ask("CONF " + Link.join(l_crs)), l_crs);}

	@Override
	public EProcResult discovery(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {return Link.config(link.ask("DISCOVERY"), l_crs);}

	@Override
	public EProcResult restart(boolean l_uid_addressing) {return Link.result(link.ask("RESTART"));}

	@Override
	public EProcResult reset(boolean l_uid_addressing) {return Link.result(link.ask("RESET"));}

	@Override
	public EProcResult full_reset(boolean l_uid_addressing) {return Link.result(link.ask("FULL_RESET"));}

	@Override
	public EProcResult fw_update(byte[] l_data, byte[] l_crc, ProgressHandler l_ph) {
		l_ph.update(null, 0);
		link.connect();
		EProcResult result = Link.result(link.ask("FW " + Utils.Bytes2Hex(l_data)));
		link.disconnect();
		l_ph.update(result, 100);
		return result;
	}
}
