// Stand-in for the wprot library: common part of WClient and WServer (answering requests through the RecvHandler).
package ru.pp.w5277c.wprot.app;

import ru.pp.w5277c.wprot.links.NetWLink;
import ru.pp.w5277c.wprot.wPacket;

public abstract class WReceiver {
	protected final RecvHandler handler;

	protected WReceiver(RecvHandler l_handler) {
		handler = l_handler;
	}

	protected void answer(NetWLink l_link, wPacket l_request, String l_remote_addr) {
		try {
			wPacket response = handler.recv(this, l_request, l_remote_addr);
			if(null != response) response.write(l_link);
		} catch(Exception ex) {
			l_link.get_log().error(ex);
		}
	}
}
