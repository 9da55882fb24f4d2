/*
 * Receives and sends datagrams on one DatagramChannel from its own thread, which the constructor
 * starts. run polls the channel every 10 ms and copies each datagram out of a reused direct buffer
 * into a ByteWLink. It passes that link, the sender address text and itself to the handler. The
 * loop ends when the handler returns false, when the channel reports closed, or when close sets it
 * to null. send(packet, addr) serializes a wPacket to an explicit "host:port", then logs how long
 * that took.
 */
package ru.p5277.controller.base.network;

import c5277_interfaces.enums.ELogType;

import java.io.EOFException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.links.ByteWLink;
import ru.pp.w5277c.wprot.wPacket;

public class UDPConnector extends Connector {

    /**
     * 8 MiB. DatagramChannel.receive silently discards any part of a datagram that does not fit
     * the remaining buffer space.
     */
    private static final int MAX_BUFFER_SIZE = 8*1024*1024;
    private DatagramChannel channel;
    private ByteBuffer buffer;
    /**
     * Self-reference handed to the handler from inside run.
     */
    private final UDPConnector instance;
    
    public UDPConnector(c5277_instance l_root_inst, DatagramChannel l_channel, RecvHandler l_handler) {
        super(l_root_inst, l_handler);
                
        channel = l_channel;
        
        instance = this;
        
        buffer = ByteBuffer.allocateDirect(MAX_BUFFER_SIZE);
        buffer.order(ByteOrder.nativeOrder());
        // The receive loop starts as soon as the object is built; callers need no separate start
        // call.
        start();
    }
    
    @Override
    public void run() {
        try {
            while(null != channel) {
                try {
                    // UDPServer sets the channel non-blocking, so receive returns null at once
                    // when nothing is pending, and this sleep keeps the loop from spinning.
                    Thread.sleep(10);

                    SocketAddress addr = channel.receive(buffer);
                    // flip sets limit to the number of bytes received. With nothing received the
                    // limit is 0 and the block is skipped, so a null addr is never used.
                    buffer.flip();
                    if(0 != buffer.limit()) {
                        byte[] tmp = new byte[buffer.limit()];

                        buffer.get(tmp);

                        ByteWLink _wlink = new ByteWLink(tmp, null);

                        boolean keep_connection = handler.recv(_wlink, addr.toString().replace("/", ""), instance);
                        if(!keep_connection) {
                            channel.close();
                            
                            break;
                        }
                    }

                    // clear resets position and limit so the next receive writes from the start of
                    // the buffer.
                    buffer.clear();
                } catch(SocketTimeoutException ex) {
                } catch(EOFException ex) {
                    try {
                        channel.close();
                    }catch(Exception e) {}
                    break;
                } catch(ClosedChannelException ex) {
                    try {
                        channel.close();
                    }catch(Exception e) {}
                    break;                    
                } 
            }
        } catch(Exception ex) {
            try {
                channel.close();
            }catch(Exception e) {}
            
            ex.printStackTrace();
        }
    }

    @Override
    public void close() {
        try {
            channel.close();
        } catch(Exception ex) {
        }
        
        channel = null;
    }
    
    public void send(wPacket l_packet, String l_addr) throws Exception {
        if(null != l_packet) {
            long timestamp = System.currentTimeMillis();
            
            ByteWLink _wlink = new ByteWLink(null, null);
            l_packet.write(_wlink);
            ByteBuffer bb = ByteBuffer.wrap(_wlink.get_bytes());
            _wlink.close();
            
            String[] parts = l_addr.split(":", 2);
            
            channel.send(bb, new InetSocketAddress(parts[0], Integer.parseInt(parts[1])));
            
            // delta covers both serialization and the send call.
            long delta = System.currentTimeMillis() - timestamp;
            // With protocol logging on, the packet body is appended as JSON.
            if(root_inst.is_protocol_logging()) root_inst.log(ELogType.DBG, "UDP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]"+l_packet.get_body().toJSON(wDict.ACTION));
            else root_inst.log(ELogType.DBG, "UDP>"+l_packet.toString(EProtocolCode.ABSENT)+"["+Long.toString(delta)+"ms]");
        }        
    }
    
    @Override
    public void send(wPacket l_packet) throws Exception {
        // On this connector, only the send that takes an explicit address is usable.
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
