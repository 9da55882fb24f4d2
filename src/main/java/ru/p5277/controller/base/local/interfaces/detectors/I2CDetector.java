/*
 * Keeps the detector's interfaces in step with the I2C buses that can currently be opened, bus
 * numbers 0 to 16. Each scan tries to open every bus. It then drops registered buses that did not
 * open, and creates, initialises and registers an I2C interface for each newly opened bus, keyed
 * by its bus number as a string, for example "1".
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.ELogType;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CFactory;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.interfaces.I2C;

public class I2CDetector extends InterfaceDetector {

    public I2CDetector(c5277_instance l_root_inst) {
	super(l_root_inst);
    }

    @Override
    public void scan_interfaces() throws Exception {

	// Allows at most one 300 ms pause per scan, however many buses are lost or found.
	boolean wait_flag = false;

	// Probe bus numbers, buses that fail to open are skipped
	HashMap<String, I2CBus> i2c_buses = new HashMap<>();
	for(int bus_num = 0; bus_num < 17; bus_num++) {
	    try {
		i2c_buses.put(Integer.toString(bus_num), I2CFactory.getInstance(bus_num, 10, TimeUnit.MILLISECONDS));
	    } catch(Exception ex) {
	    }
	}

	// The keys are copied because remove_iface removes entries from ifaces during this loop.
	for(String iface_id : new LinkedList<>(ifaces.keySet())) {
	    if(!(i2c_buses.keySet().contains(iface_id))) {
		root_inst.log(ELogType.INF, toString(), "lost:" + iface_id);
		if(null != remove_iface(iface_id)) {
		    if(!wait_flag) {
			sleep(300);
			wait_flag = true;
		    }
		}
	    }
	}

	for(I2CBus bus : i2c_buses.values()) {
	    String bus_id = Integer.toString(bus.getBusNumber());
	    if(null == ifaces.get(bus_id)) {
		I2C ri = new I2C(root_inst, bus.getBusNumber());
		root_inst.log(ELogType.INF, toString(), "found, bus:" + bus_id);
		if(!wait_flag) {
		    sleep(300);
		    wait_flag = true;
		}
		HashMap<Integer, String> params = new HashMap<>();
		ri.init(params);
		add_iface(bus_id, ri);
	    }
	}
    }

}
