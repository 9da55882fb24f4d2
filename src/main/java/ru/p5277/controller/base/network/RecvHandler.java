/*
 * Callback for received data: recv gets the message link, the peer info text and the connector. A
 * false return makes UDPConnector close its channel and stop.
 */
package ru.p5277.controller.base.network;

import ru.pp.w5277c.wprot.links.WLink;

public abstract class RecvHandler {
    abstract public boolean recv(WLink l_wlink_in, String l_conn_info, Connector l_conn) throws Exception;
}
