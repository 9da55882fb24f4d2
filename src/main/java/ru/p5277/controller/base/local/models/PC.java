/*
 * Sets up a desktop PC as a controller that has no GPIO or I2C support. It registers only the
 * serial and UDP detectors. When the base class has no Bluetooth interface, get_real_iface
 * supplies one, preferring the instance's external one. Any other type it is asked to create
 * yields null.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;

import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.BluetoothLin;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.SerialDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

public class PC extends Controller {

	/**
	 * Unlike the single-board models, no GPIO controller or I2C detector is set up here.
	 */
	public PC(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, l_wobj);
		
		//============================================
		// Устанавливаем детектор интерфейсов
		//--------------------------------------------
		//Сериал
		SerialDetector sd = new SerialDetector(l_root_inst);
		HashSet<InterfaceDetector> tmp = new HashSet<InterfaceDetector>();
		tmp.add(sd);
		detectors.put(EInterfaceType.UART, tmp);
		
		//UDP
		UDPDetector udpd = new UDPDetector(l_root_inst);
		tmp = new HashSet<InterfaceDetector>();
		tmp.add(udpd);
		detectors.put(EInterfaceType.UDP_IP, tmp);
	}

	@Override
	public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {
		// Creation is tried only when the base class returns no existing interface.
		RealInterface result=super.get_real_iface(l_type, l_iface_num);
		if(null==result) {
			//Пробуем создать интерфейс
			try {
				switch (l_type) {
				case BLUETOOTH:
					// An externally configured Bluetooth interface takes precedence; a
					// BluetoothLin is built only when none is set.
					if(null!=root_inst.get_ext_bl_iface()) {
						//Есть настроенный интерфейс. используем его
						return root_inst.get_ext_bl_iface(); 
					}
					
					return new BluetoothLin(root_inst);
				default:
					// Unsupported types are logged, and null is returned.
					root_inst.log(ELogType.ERR, this.toString(), "Unsupported interface type:"+l_type+", for "+this.toString());
				}
			}
			catch(Exception ex) {
				// Errors while building the interface are printed and logged, and the method
				// returns null.
				ex.printStackTrace();
				root_inst.log(ELogType.ERR, ex);
			}			
		}
		return result;
	}
	
}
