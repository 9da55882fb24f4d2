/*
 * Base for a receiving thread bound to one transport. It holds the root instance and the handler
 * that gets each received message. shutdown clears enabled before calling the subclass's close,
 * and subclasses supply send and close.
 */
package ru.p5277.controller.base.network;

import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Connector extends Thread {
    protected c5277_instance root_inst;
    protected boolean enabled;
    protected RecvHandler handler;
    
    public Connector(c5277_instance l_root_inst, RecvHandler l_handler) {
        enabled = true;
        
        root_inst = l_root_inst;
        handler = l_handler;
    }
    
    abstract public void send(wPacket l_packet) throws Exception;
    
    public void shutdown() {
        enabled = false;
        
        // Errors from close are swallowed, so shutdown never throws.
        try {
            close();
        } catch(Exception ex) {
        }
    }
    
    abstract public void close();
}
