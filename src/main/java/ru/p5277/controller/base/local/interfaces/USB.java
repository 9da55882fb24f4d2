/*
 * Serial interface reported under the USB interface type; its behaviour, including its string
 * form, comes from Serial.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.controller.base.c5277_instance;

public class USB extends Serial {

    public USB(c5277_instance l_root_inst) throws Exception {
        super(EInterfaceType.USB, l_root_inst);
    }

    public String toString() {
        return super.toString();
    }
}
