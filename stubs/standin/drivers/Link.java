// Stand-in helper of the stand-in drivers: the text protocol of standin.devices.StandinDevice spoken through a
// driver's Interface, or to an in-process StandinDevice that holds the values when the device has no interface.
package standin.drivers;

import c5277_configuration.ConfigurationRecord;
import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import standin.devices.StandinDevice;

class Link {
	private final Interface iface;
	private final StandinDevice local;

	Link(Interface l_iface, String l_uid) {
		iface = l_iface;
		local = null == l_iface ? new StandinDevice(l_uid, "TEMPERATURE=20.0", "STATE=0") : null;
	}

	EProcResult connect() {return null == iface ? EProcResult.OK : iface.connect(null);}

	EProcResult disconnect() {return null == iface ? EProcResult.OK : iface.disconnect();}

	Packet send(String l_request) {
		if(null != iface) return iface.communicate(new Packet((l_request + "\n").getBytes(StandardCharsets.UTF_8)), 4096, 1000, false);
		String reply = local.answer(l_request);
		byte[] data = null == reply ? null : reply.getBytes(StandardCharsets.UTF_8);
		return null == data ? new Packet(EProcResult.BAD_CONNECTION) : new Packet(EProcResult.OK, data, data.length);
	}

	String ask(String l_request) {return text(send(l_request));}

	// reads the device's queued pushes ("WAIT") on an own copy of a UDP_IP interface while l_alive holds
	static void listen(Interface l_own, AtomicBoolean l_alive, Consumer<String> l_push) {
		new Thread(() -> {
			l_own.connect(null);
			while(l_alive.get()) {
				String push = text(l_own.communicate(new Packet("WAIT".getBytes(StandardCharsets.UTF_8)), 4096, 300, true));
				if(null != push) l_push.accept(push);
			}
			l_own.disconnect();
		}).start();
	}

	static String text(Packet l_packet) {
		EProcResult result = l_packet.get_result();
		boolean ok = null == result || EProcResult.OK == result || EProcResult.PARTIAL == result;
		return ok && null != l_packet.get_data() ? new String(l_packet.get_data(), StandardCharsets.UTF_8).trim() : null;
	}

	static EProcResult result(String l_reply) {return null == l_reply ? EProcResult.BAD_CONNECTION : EProcResult.valueOf(l_reply);}

	EProcResult exec(ECommandType l_type, int l_channel_num, byte[] l_param) {
		return result(ask("EXEC " + l_type.name() + " " + l_channel_num + (null == l_param ? "" : " " + Utils.Bytes2Hex(l_param))));
	}

	static HashMap<String, String> map(String l_reply) {
		HashMap<String, String> result = new HashMap<>();
		for(String item : l_reply.split(";")) {
			String[] kv = item.split("=", 2);
			result.put(kv[0], kv[1]);
		}
		return result;
	}

	// NAME[.channel]=value;... (or a flat JSON object of them) into measures keyed (channel<<24)|type id
	static EProcResult measures(String l_reply, HashMap<Integer, Object> l_measures) {
		if(null == l_reply) return EProcResult.BAD_CONNECTION;
		try {
			for(java.util.Map.Entry<String, String> entry : map(l_reply.replaceAll("[{}\" ]", "").replace(':', '=').replace(',', ';')).entrySet()) {
				String[] name = entry.getKey().split("\\.");
				EMeasureType type = EMeasureType.valueOf(name[0]);
				String value = entry.getValue();
				Object measure;
				switch(type.get_var_type()) {
					case BOOLEAN: measure = "1".equals(value); break;
					case INTEGER: measure = Integer.valueOf(value); break;
					case FLOAT: measure = Float.valueOf(value); break;
					case DOUBLE: measure = Double.valueOf(value); break;
					case LONG: case TIMESTAMP: measure = Long.valueOf(value); break;
					default: measure = Utils.parseHexBinary(value);
				}
				l_measures.put((1 < name.length ? Integer.parseInt(name[1]) << 24 : 0) | type.get_id(), measure);
			}
			return EProcResult.OK;
		} catch(Exception ex) {
			return EProcResult.INVALID_DATA;
		}
	}

	// id=value;... into configuration records
	static EProcResult config(String l_reply, HashMap<Integer, ConfigurationRecord> l_crs) {
		if(null == l_reply) return EProcResult.BAD_CONNECTION;
		for(java.util.Map.Entry<String, String> entry : map(l_reply).entrySet()) {
			final int cr_id = Integer.parseInt(entry.getKey());
			final String cr_value = entry.getValue();
			l_crs.put(cr_id, new ConfigurationRecord() {{id = cr_id; name = "param " + cr_id; value = cr_value;}});
		}
		return EProcResult.OK;
	}

	static String join(HashMap<Integer, ConfigurationRecord> l_crs) {
		StringBuilder sb = new StringBuilder();
		for(ConfigurationRecord cr : l_crs.values()) {
			sb.append(0 == sb.length() ? "" : ";").append(cr.get_id()).append("=").append(cr.get_value());
		}
		return sb.toString();
	}
}
