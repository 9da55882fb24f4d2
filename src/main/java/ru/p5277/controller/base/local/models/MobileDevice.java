/*
 * Controller model that registers a UDPDetector under UDP_IP. On request it builds a new TCP_IP or
 * UDP_IP interface each time, without asking the base class first.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

public class MobileDevice extends Controller {

    public MobileDevice(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
	super(l_root_inst, l_wobj);

	UDPDetector udpd = new UDPDetector(l_root_inst);
	HashSet<InterfaceDetector> tmp = new HashSet<>();
	tmp.add(udpd);
	// The inherited detectors map gets a one-element set for UDP_IP.
	detectors.put(EInterfaceType.UDP_IP, tmp);
    }

    @Override
    public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {

	try {
	    switch(l_type) {
		case TCP_IP:
		    return new TCP_IP(root_inst);
		case UDP_IP:
		    return new UDP_IP(root_inst);
		default:
		    // Any other type is logged as unsupported and falls through to the null return.
		    root_inst.log(ELogType.ERR, toString(), "Unsupported interface type:" + l_type + ", for " + toString());
		    break;
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    inst.log(ELogType.ERR, ex);
	}

	return null;
    }
}
