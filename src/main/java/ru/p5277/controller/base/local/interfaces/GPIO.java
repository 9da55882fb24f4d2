/*
 * Exposes the controller's GPIO pins as an interface: the pin open, set, get and close calls go
 * straight to the Controller given at construction. connect and disconnect only flip the connected
 * flag without touching any pins, and init just stores parameters. communicate refuses byte
 * exchange because pins are addressed by number, not by packets.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;

import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Controller;

public class GPIO extends RealInterface {
	private c5277_instance root_inst;
	/**
	 * Every pin operation is delegated here, so it must be non-null before any gpio_ call.
	 */
	private Controller controller;
//----------------------------------------------------------------------------------------------------------------------
	public GPIO(c5277_instance l_root_inst, Controller l_controller) {
		// No parameters go to the base; 300 becomes the base timeout.
		super(EInterfaceType.TTL_GPIO, null, 300);
		root_inst = l_root_inst;
		controller = l_controller;
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public EProcResult init(HashMap<Integer, String> l_params) {
		params = l_params;
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public EProcResult connect(HashMap<Integer, String> l_params) {
		// No hardware is touched; the flag is set only so callers see the interface as usable.
		connected.set(true);
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public EProcResult disconnect() {
		connected.set(false);
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	@Override
	public Packet communicate(Packet l_req_bp, int l_expected_size, long l_timeout, boolean l_extra) {
		// Packet exchange is not offered; pin access goes through the gpio_ methods instead.
		return new Packet(EProcResult.UNSUPPORTED);
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
		// Pin number and mode are passed through unchanged, and the controller's result is
		// returned as it is.
		return controller.gpio_open(l_num, l_mode);
	}
//----------------------------------------------------------------------------------------------------------------------
	public void gpio_set(int l_num, boolean l_state) {
		controller.gpio_set(l_num, l_state);
	}
//----------------------------------------------------------------------------------------------------------------------
	public boolean gpio_get(int l_num) {
		return controller.gpio_get(l_num);
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult gpio_close(int l_num) {
		return controller.gpio_close(l_num);
	}
//----------------------------------------------------------------------------------------------------------------------
}
