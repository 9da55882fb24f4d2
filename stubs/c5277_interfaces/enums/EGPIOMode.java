// Stand-in for the c5277_interfaces library: GPIO pin modes.
package c5277_interfaces.enums;

public enum EGPIOMode{
	IN_FREE, IN_GND, IN_VCC, OUT_GND, OUT_VCC
}
