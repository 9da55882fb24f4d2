// Stand-in for a bridge service library (TCP_BRIDGE): each link, master id "hexSession,hexPort", is a TCP
// connection to 127.0.0.1:port; what the port answers goes back through the service handler.
package standin.services;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import java.net.Socket;
import java.util.HashMap;

public class BridgeService extends BridgeServiceInstance {
	private final HashMap<String, Socket> links = new HashMap<>();

	public BridgeService(LogHandler l_log_handler, long l_time_delta) {super(l_log_handler, l_time_delta);}

	@Override
	public EProcResult up(String l_master_id) {
		try {
			Socket socket = new Socket("127.0.0.1", Integer.parseInt(l_master_id.split(",")[1], 16));
			synchronized(links) {links.put(l_master_id, socket);}
			new Thread(() -> receive(l_master_id, socket)).start();
			return EProcResult.OK;
		} catch(Exception ex) {
			log(ELogType.ERR, ex);
			return EProcResult.BAD_CONNECTION;
		}
	}

	private void receive(String l_master_id, Socket l_socket) {
		byte[] buffer = new byte[1024];
		int sn = 0;
		Packet packet;
		try {
			for(int length; 0 < (length = l_socket.getInputStream().read(buffer)); ) {
				packet = new Packet(EProcResult.OK, buffer, length);
				packet.set_seq_num(l_master_id + "," + Integer.toHexString(++sn));
				handler.event(this, packet);
			}
		} catch(Exception ex) {}
		if(null != down_link(l_master_id)) {
			packet = new Packet();
			packet.set_seq_num(l_master_id + "," + Integer.toHexString(sn));
			handler.event(this, packet);
		}
	}

	private Socket down_link(String l_master_id) {
		Socket socket;
		synchronized(links) {socket = links.remove(l_master_id);}
		try {
			if(null != socket) socket.close();
		} catch(Exception ex) {}
		return socket;
	}

	@Override
	public EProcResult down(String l_master_id) {
		return null == down_link(l_master_id) ? EProcResult.SENSELESS : EProcResult.OK;
	}

	@Override
	public EProcResult send(String l_master_id, byte[] l_data) {
		Socket socket;
		synchronized(links) {socket = links.get(l_master_id);}
		try {
			socket.getOutputStream().write(l_data);
			return EProcResult.OK;
		} catch(Exception ex) {
			return EProcResult.BAD_CONNECTION;
		}
	}

	@Override
	public void disable() {
		for(String master_id : new HashMap<>(links).keySet()) down_link(master_id);
	}
}
