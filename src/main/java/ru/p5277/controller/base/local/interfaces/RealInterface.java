/*
 * Base for the local hardware interfaces. It adds to Interface an optional DirectionHandler that
 * subclasses call around writes, so half-duplex lines can switch direction. It fixes the lifecycle
 * each subclass implements: init with parameters, connect with optional overriding parameters,
 * communicate for a request/response exchange, and disconnect. It also supplies a receive-handler
 * setter and a toString built from the class name, which subclasses extend.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;

/**
 * производная от интерфейса, но позволяющий управлять
 * моментом переключения направления передачи (для х/з HALF_DPX
 *
 */
public abstract class RealInterface extends Interface {
	/**
	 * Null means no direction switching; subclasses check it before each call.
	 */
	protected DirectionHandler dh = null;
	
//======================================================================================================================
	public RealInterface(EInterfaceType l_type, HashMap<Integer, String> l_params, long l_timeout) {
		super(l_type, l_params, l_timeout);
	}
//----------------------------------------------------------------------------------------------------------------------
	abstract public EProcResult init(HashMap<Integer, String> l_params);
//----------------------------------------------------------------------------------------------------------------------
	abstract public EProcResult connect(HashMap<Integer, String> l_params);
//----------------------------------------------------------------------------------------------------------------------
	abstract public EProcResult disconnect();
//----------------------------------------------------------------------------------------------------------------------
	abstract public Packet communicate(Packet l_req_packet, int l_expected_size, long l_timeout, boolean l_silent);
//----------------------------------------------------------------------------------------------------------------------
	public void set_handler(InterfaceReceiveHandler l_handler) {
		// Stores into the inherited handler field, which receiving subclasses read when data
		// arrives.
		handler = l_handler;
	}
//----------------------------------------------------------------------------------------------------------------------
	public String toString() {
		// Subclasses append their address or port to this text.
		return "Iface " + this.getClass().getSimpleName();
	}
//----------------------------------------------------------------------------------------------------------------------
}
