// Stand-in for the wprot library: answers a request received by a WClient or WServer.
package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.wPacket;

public interface RecvHandler {
	wPacket recv(WReceiver l_receiver, wPacket l_packet, String l_remote_addr) throws Exception;
}
