/*
 * Registers one UDP_IP interface under the key "UDP_IP" on the first scan. Later scans do nothing
 * because ri stays set, and it is never removed here.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.interfaces.UDP_IP;

public class UDPDetector extends InterfaceDetector {

    private UDP_IP ri;

    public UDPDetector(c5277_instance l_root_inst) throws Exception {
	super(l_root_inst);
    }

    @Override
    public void scan_interfaces() throws Exception {

	if(null == ri) {
	    ri = new UDP_IP(root_inst);
	    add_iface(ri.getClass().getSimpleName(), ri);
	}

    }

}
