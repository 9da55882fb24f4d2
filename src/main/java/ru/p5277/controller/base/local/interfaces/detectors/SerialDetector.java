/*
 * Mirrors the serial ports listed by jSerialComm into the detector's interfaces, each keyed by its
 * lowercased system port name. Ports no longer listed are removed. Each new port gets a UART
 * Serial interface, initialised with the port name in its original case and then passed to
 * add_iface.
 */
package ru.p5277.controller.base.local.interfaces.detectors;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;

import com.fazecast.jSerialComm.SerialPort;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.Serial;

public class SerialDetector extends InterfaceDetector {

    public SerialDetector(c5277_instance l_root_inst) {
	super(l_root_inst);
    }

    @Override
    public void scan_interfaces() throws Exception {
	SerialPort[] serial_ports = SerialPort.getCommPorts();

	// Holds the lowercased names of the ports present now, so they can be compared with the
	// registered ids.
	Set<String> tmp = new HashSet<>();

	for(SerialPort sp : serial_ports) {
	    tmp.add(sp.getSystemPortName().toLowerCase());
	}

	for(String iface_id : new LinkedList<>(ifaces.keySet())) {
	    if(!(tmp.contains(iface_id))) {
		root_inst.log(ELogType.INF, toString(), "lost:" + iface_id);
		if(null != remove_iface(iface_id)) {
		    // Unlike the I2C detector, this pauses 300 ms after every removal that actually
		    // happened.
		    sleep(300);
		}
	    }
	}
	for(SerialPort sp : serial_ports) {
	    String sp_id = sp.getSystemPortName().toLowerCase();
	    if(null == ifaces.get(sp_id)) {
		String iface_id = sp.getSystemPortName();
		RealInterface ri = new Serial(EInterfaceType.UART, root_inst);
		root_inst.log(ELogType.INF, toString(), "found:" + iface_id + " (" + sp.getDescriptivePortName() + ")");
		sleep(300);
		HashMap<Integer, String> params = new HashMap<>();
		params.put(EParamType.SERIAL_PORT_NAME.get_id(), iface_id);
		ri.init(params);
		add_iface(sp_id, ri);
	    }
	}
    }

}
