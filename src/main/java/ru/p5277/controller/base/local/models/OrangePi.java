/*
 * Sets up an Orange Pi board as a controller. It drives digital GPIO pins through Pi4J and
 * registers the serial, I2C and UDP interface detectors. The constructor obtains the Pi4J GPIO
 * controller; if that fails, the error is logged and the field stays null, and each pin method
 * then reports UNSUPPORTED, does nothing or returns false. get_real_iface first asks the base
 * class and only builds an I2C or GPIO interface when that lookup returns null.
 */
package ru.p5277.controller.base.local.models;

import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import com.pi4j.io.gpio.GpioController;
import com.pi4j.io.gpio.GpioFactory;
import com.pi4j.io.gpio.GpioPin;
import com.pi4j.io.gpio.GpioPinDigitalInput;
import com.pi4j.io.gpio.GpioPinDigitalOutput;
import com.pi4j.io.gpio.OrangePiGpioProvider;
import com.pi4j.io.gpio.OrangePiPin;
import com.pi4j.io.gpio.PinMode;
import com.pi4j.io.gpio.PinPullResistance;

import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Controller;
import ru.p5277.controller.base.local.interfaces.GPIO;
import ru.p5277.controller.base.local.interfaces.I2C;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.detectors.I2CDetector;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.interfaces.detectors.SerialDetector;
import ru.p5277.controller.base.local.interfaces.detectors.UDPDetector;
import ru.pp.w5277c.wprot.wObject;

public class OrangePi extends Controller {
	
	/**
	 * Stays null when GPIO initialisation fails; every pin method checks this before use.
	 */
	private GpioController gpio_controller;
	
	public OrangePi(c5277_instance l_root_inst, EControllerType l_type, wObject l_wobj) throws Exception {
		super(l_root_inst, l_wobj);
		
		//============================================
		// Инициализируем интерфейс GPIO
		//--------------------------------------------
		try {
			// The default provider is set first so that the controller returned by getInstance
			// drives Orange Pi pins.
			GpioFactory.setDefaultProvider(new OrangePiGpioProvider());
			gpio_controller = GpioFactory.getInstance();
		}
		catch(Exception ex) {
			// The error is logged but not rethrown, so the board still starts with detectors but
			// without GPIO support.
			root_inst.log(ELogType.ERR, ex);
		}
		
		//============================================
		// Устанавливаем детектор интерфейсов
		//--------------------------------------------
		//Сериал
		SerialDetector sd = new SerialDetector(l_root_inst);
		// Each interface type maps to its own set holding one detector: UART to serial, I2C to I2C
		// and UDP_IP to UDP.
		HashSet<InterfaceDetector> tmp = new HashSet<InterfaceDetector>();
		tmp.add(sd);
		detectors.put(EInterfaceType.UART, tmp);
		
		//I2C
		I2CDetector i2cd = new I2CDetector(l_root_inst);
		tmp = new HashSet<InterfaceDetector>();
		tmp.add(i2cd);
		detectors.put(EInterfaceType.I2C, tmp);
		
		//UDP
		UDPDetector udpd = new UDPDetector(l_root_inst);
		tmp = new HashSet<InterfaceDetector>();
		tmp.add(udpd);
		detectors.put(EInterfaceType.UDP_IP, tmp);
	}

	@Override
	public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {
		// An interface the base class already holds is reused; a new one is built only when none
		// is found.
		RealInterface result=super.get_real_iface(l_type, l_iface_num);
		if(null==result) {
			//Пробуем создать интерфейс
			try {
				switch (l_type) {
				case I2C:
					// A missing number falls back to bus 0 with a warning, so a call like
					// get_real_iface(I2C, null) yields bus 0.
					if(null==l_iface_num) {
						root_inst.log(ELogType.WRN, this.toString(), "iface num is null");
						return new I2C(root_inst, 0);
					}
					else {
						return new I2C(root_inst, l_iface_num);
					}
				case TTL_GPIO:
					// The GPIO interface is given this controller instance.
					return new GPIO(root_inst, this);
				default:
					// Other types only log an error, so the method returns null.
					root_inst.log(ELogType.ERR, this.toString(), "Unsupported interface type:"+l_type+", for "+this.toString());
				}
			}
			catch(Exception ex) {
				// Construction errors are printed and logged, and null is returned instead of
				// throwing.
				ex.printStackTrace();
				root_inst.log(ELogType.ERR, ex);
			}			
		}
		return result;
	}
	
	/**
	 * Provisions pin l_num in the requested mode and returns OK, or UNSUPPORTED when GPIO is
	 * unavailable or the mode is not an input or output mode.
	 */
	@Override
	public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
		EProcResult result=EProcResult.OK;
		if(null==gpio_controller) {
			result=EProcResult.UNSUPPORTED;
		}
		else if(EGPIOMode.OUT_GND==l_mode || EGPIOMode.OUT_VCC==l_mode) {
			// A pin that is still provisioned is released first, because Pi4J refuses to provision
			// the same pin twice.
			GpioPin pp=gpio_controller.getProvisionedPin(OrangePiPin.getPinByAddress(l_num));
			//Если уже был открыт, то сначала закрываем
			root_inst.log("!!!Provisioned:"+(null==pp?"null":pp.toString()));
			if(null!=pp) {
				gpio_controller.unprovisionPin(pp);
			}
			
			GpioPinDigitalOutput pin = gpio_controller.provisionDigitalOutputPin(OrangePiPin.getPinByAddress(l_num));
			// OUT_VCC drives the pin high (true) and OUT_GND drives it low (false).
			pin.setState(EGPIOMode.OUT_VCC==l_mode);		
		}
		else {
			if(EGPIOMode.IN_FREE==l_mode || EGPIOMode.IN_GND==l_mode || EGPIOMode.IN_VCC==l_mode) {
				// Any earlier provisioning of this pin is released before it is claimed again as
				// an input.
				gpio_close(l_num);
				GpioPinDigitalInput pin=gpio_controller.provisionDigitalInputPin(OrangePiPin.getPinByAddress(l_num));
				// IN_FREE leaves the pin floating, IN_GND pulls it down, IN_VCC pulls it up.
				switch(l_mode) {
					case IN_FREE:
						pin.setPullResistance(PinPullResistance.OFF);
						break;
					case IN_GND:
						pin.setPullResistance(PinPullResistance.PULL_DOWN);
						break;
					case IN_VCC:
						pin.setPullResistance(PinPullResistance.PULL_UP);
						break;
				}
			}
			else {
				result=EProcResult.UNSUPPORTED;
			}
		}
		return result;
	}
	
	/**
	 * Changes the level only if the pin is provisioned as a digital output; an input pin, an
	 * unknown pin or a missing controller is silently ignored.
	 */
	@Override
	public void gpio_set(int l_num, boolean l_state) {
		GpioPin pin=(null==gpio_controller)?null:gpio_controller.getProvisionedPin(OrangePiPin.getPinByAddress(l_num));
		if(null!=pin) {
			if(pin.isMode(PinMode.DIGITAL_OUTPUT)) {
				((GpioPinDigitalOutput)pin).setState(l_state);
			}
		}
	}
	
	/**
	 * Reads the level of an input pin or the driven level of an output pin; any other case returns
	 * false, so false does not prove the pin is low.
	 */
	@Override
	public boolean gpio_get(int l_num) {
		GpioPin pin=(null==gpio_controller)?null:gpio_controller.getProvisionedPin(OrangePiPin.getPinByAddress(l_num));
		if(null!=pin) {
			if(pin.isMode(PinMode.DIGITAL_INPUT)) {
				return (((GpioPinDigitalInput)pin).getState().isHigh());
			}
			else {
				if(pin.isMode(PinMode.DIGITAL_OUTPUT)) {
					return (((GpioPinDigitalOutput)pin).getState().isHigh());
				}				
			}
		}
		return false;
	}
	
	/**
	 * Reports OK even when the pin was not provisioned or GPIO is unavailable.
	 */
	@Override
	public EProcResult gpio_close(int l_num) {
		GpioPin pin=(null==gpio_controller)?null:gpio_controller.getProvisionedPin(OrangePiPin.getPinByAddress(l_num));
		if(null!=pin) {
			gpio_controller.unprovisionPin(pin);
		}
		return EProcResult.OK;
	}
}
