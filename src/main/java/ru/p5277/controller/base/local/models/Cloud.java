/*
 * Controller model without detectors that builds a new TCP_IP or UDP_IP interface on every request
 * and returns null for any other type. Unlike the other models, it never consults the base class's
 * get_real_iface.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.pp.w5277c.wprot.wObject;

public class Cloud extends Controller {

    public Cloud(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
	super(l_root_inst, l_wobj);
    }

    @Override
    public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {

	RealInterface result = null;

	try {
	    if(EInterfaceType.TCP_IP == l_type) {
		return new TCP_IP(root_inst);
	    } else if(EInterfaceType.UDP_IP == l_type) {
		return new UDP_IP(root_inst);
	    }
	} catch (Exception ex) {
	    ex.printStackTrace();
	    inst.log(ELogType.ERR, ex);
	}

	return result;
    }

}
