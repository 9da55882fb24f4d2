/*
 * Local UDP endpoint that opens a non-blocking, broadcast-enabled DatagramChannel on the given
 * port on all interfaces. It hands the channel to a UDPConnector whose handler parses each
 * datagram into a wPacket. Request packets are answered through LocalFunctionManager.exec, and the
 * reply goes back to the sender's address; other packets are only logged. The handler always
 * returns true, so no packet stops the receive thread.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.network.local_functions.LocalFunctionManager;
import ru.pp.w5277c.wprot.links.WLink;
import ru.pp.w5277c.wprot.wPacket;

public class UDPServer {
    private int port;
    
    private UDPConnector connector;
    private RecvHandler handler;
    
    private c5277_instance root_inst;

    public UDPServer(c5277_instance l_root_inst, int l_port) throws Exception {
        root_inst = l_root_inst;
        port = l_port;
        
        handler = new RecvHandler() {
            @Override
            public boolean recv(WLink l_wlink, String l_addr, Connector l_conn) {
                try {                    
                    wPacket packet = new wPacket(l_wlink);
                    
                    root_inst.log(ELogType.DBG, "UDPServer", "got packet:" + packet.toString(EProtocolCode.ABSENT));
                    
                    // A parse time above 200 ms logs an error, and one above 10 ms up to 200 ms
                    // logs a warning; 50 ms, for example, gives a warning.
                    if(packet.get_parse_time() > 200) root_inst.log(ELogType.ERR, "UDPServer", "parse time:" + Long.toString(packet.get_parse_time()) + "ms.");
                    else
                    if(packet.get_parse_time() > 10) root_inst.log(ELogType.WRN, "UDPServer", "parse time:" + Long.toString(packet.get_parse_time()) + "ms.");
                    
                    if(root_inst.is_protocol_logging()) root_inst.log(ELogType.DBG, ":", packet.get_body().toJSON(wDict.ACTION));

                    // The cast holds because this handler is given only to the UDPConnector built
                    // below.
                    if(packet.is_request()) {
                        ((UDPConnector)l_conn).send(LocalFunctionManager.exec(root_inst, packet, l_addr), l_addr);
                    }
                } catch(Exception ex) {
                    // Exceptions, including those from exec or send, are printed and swallowed, so
                    // the connector keeps running.
                    ex.printStackTrace();
                }
                return true;
            }
        };
        
        DatagramChannel channel = DatagramChannel.open();
        // If option setup or bind fails, the channel is closed before the exception is rethrown,
        // so no socket stays open.
        try {
            channel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            
            channel.configureBlocking(false);
            // SO_REUSEADDR takes effect only because it is set before bind.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            
            connector = new UDPConnector(root_inst, channel.bind(new InetSocketAddress(port)), handler);
        } catch(Exception ex) {
            channel.close();
            throw ex;
        }
    }
    
    public void shutdown() {
        // close sets the connector's channel to null, which ends its receive loop.
        if(null != connector) connector.close();
    }
    
    
    public String toString() {
        return getClass().getSimpleName();
    }
}
