/*
 * Adds no behaviour of its own to InterfaceInfo: the constructor only passes the root instance and
 * the wObject up, giving this interface kind a class of its own.
 */
package ru.p5277.controller.base.local.interfaces;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.InterfaceInfo;
import ru.pp.w5277c.wprot.wObject;

public class OneWire extends InterfaceInfo {
//----------------------------------------------------------------------------------------------------------------------
	public OneWire(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, l_wobj);
	}
//----------------------------------------------------------------------------------------------------------------------
}
