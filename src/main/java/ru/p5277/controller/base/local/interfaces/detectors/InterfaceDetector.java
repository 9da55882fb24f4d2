/*
 * Base thread for interface detectors: run calls the subclass's scan_interfaces about once a
 * second until disable. Subclasses report changes through add_iface and remove_iface. ifaces holds
 * the live interfaces by id, and idhs maps each attached handler to the interfaces whose found
 * call gave a gateway uid. Accepted interfaces get an interrogator in the controller named after
 * the detector class and interface id, such as SerialDetector.ttyusb0, and remove_iface removes it
 * under the same name.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.local.interfaces.RealInterface;

public abstract class InterfaceDetector extends Thread {

    private static final long PERIOD = 1000;

    protected c5277_instance root_inst;
    protected final HashMap<InterfaceDetectHandler, HashSet<Interface>> idhs = new HashMap<>();
    protected final HashMap<String, Interface> ifaces = new HashMap<>();
    private AtomicBoolean enabled = new AtomicBoolean(true);

    public InterfaceDetector(c5277_instance l_root_inst) {
	root_inst = l_root_inst;
    }

    @Override
    public void run() {
	// The flag is checked only between rounds, so after disable the loop ends once the current
	// sleep and scan finish.
	while(enabled.get()) {
	    try {
		sleep(PERIOD);
		scan_interfaces();
	    } catch (Exception ex) {
		// A failed scan is logged and the loop goes on to the next round.
		root_inst.log(ELogType.ERR, toString(), ex);
	    }
	}
    }

    public abstract void scan_interfaces() throws Exception;

    /**
     * Stores the interface before offering it to each handler. All non-null uids go into a single
     * interrogator, and none is created when no handler accepts. A handler that throws is logged
     * and skipped.
     */
    void add_iface(String l_iface_id, RealInterface l_real_iface) {
	HashSet<String> gateway_uids = new HashSet<>();
	ifaces.put(l_iface_id, l_real_iface);
	for(InterfaceDetectHandler idh : idhs.keySet()) {
	    try {
		String uid = idh.found(l_real_iface);
		if(null != uid) {
		    gateway_uids.add(uid);
		    idhs.get(idh).add(l_real_iface);
		}
	    } catch (Exception ex) {
		root_inst.log(ELogType.ERR, ex);
	    }
	}
	if(!gateway_uids.isEmpty()) {
	    Interrogator interrogator = root_inst.get_config().get_project().get_controller().add_interrogator(getClass().getSimpleName() + "." + l_iface_id, l_real_iface, gateway_uids);
	    if(null != interrogator) {
		root_inst.log(ELogType.INF, toString(), interrogator.toString() + " created");
		interrogator.start();
	    }
	}
    }

    Interface remove_iface(String l_iface_id) {

	Interface iface = ifaces.remove(l_iface_id);

	if(null != iface) {

	    Interrogator interrogator = root_inst.get_config().get_project().get_controller().remove_interrogator(getClass().getSimpleName() + "." + l_iface_id);
	    if(null != interrogator) {
		root_inst.log(ELogType.INF, toString(), interrogator.toString() + " removed");
		interrogator.disable();
	    }

	    // Every attached handler receives lost, even one that never accepted this interface.
	    // Iterating a copy keeps the loop valid if idhs changes meanwhile.
	    for(InterfaceDetectHandler idh: new LinkedList<>(idhs.keySet())) {
		try {
		    idhs.get(idh).remove(iface);
		    idh.lost(iface);
		} catch (Exception ex) {
		    root_inst.log(ELogType.ERR, ex);
		}
	    }
	}

	return iface;
    }

    /**
     * With l_only_new false, each existing interface is offered to the new handler, and each
     * acceptance adds an interrogator holding only that handler's uid. Attaching the same handler
     * again replaces its set with an empty one.
     */
    public void attach(InterfaceDetectHandler l_idh, boolean l_only_new) {
	idhs.put(l_idh, new HashSet<>());
	if(!l_only_new) {
	    for(String iface_id: ifaces.keySet()) {
		Interface iface = ifaces.get(iface_id);

		try {
		    String uid = l_idh.found(iface);
		    if(null != uid) {
			idhs.get(l_idh).add(iface);
			HashSet<String> gateway_uids = new HashSet<>();
			gateway_uids.add(uid);
			Interrogator interrogator = root_inst.get_config().get_project().get_controller().add_interrogator(getClass().getSimpleName() + "." + iface_id, (RealInterface)iface, gateway_uids);
			if(null != interrogator) {
			    root_inst.log(ELogType.INF, toString(), interrogator.toString() + " created");
			    interrogator.start();
			}
		    }
		} catch (Exception ex) {
		    root_inst.log(ELogType.ERR, toString(), ex);
		}
	    }
	}
    }

    /**
     * Sends lost only for interfaces this handler accepted; an unknown handler is simply removed.
     */
    public void dettach(InterfaceDetectHandler l_idh) {
	HashSet<Interface> _ifaces = idhs.get(l_idh);
	if(null != _ifaces) {
	    for(Interface iface : _ifaces) {
		try {
		    l_idh.lost(iface);
		} catch (Exception ex) {
		    root_inst.log(ELogType.ERR, toString(), ex);
		}
	    }
	}
	idhs.remove(l_idh);
    }

    /**
     * Handlers are told of the interfaces they accepted, then both maps are cleared and the run
     * flag is turned off.
     */
    public void disable() {
	root_inst.log(ELogType.INF, toString(), " stop");
	for(InterfaceDetectHandler idh: new LinkedList<>(idhs.keySet())) {
	    HashSet<Interface> _ifaces = idhs.get(idh);
	    if(null != _ifaces) {
		for(Interface iface : _ifaces) {
		    try {
			idh.lost(iface);
		    } catch (Exception ex) {
			root_inst.log(ELogType.ERR, toString(), ex);
		    }
		}
	    }
	}
	idhs.clear();
	ifaces.clear();
	enabled.set(false);
    }

    @Override
    public String toString() {
	return getClass().getSimpleName();
    }

}
