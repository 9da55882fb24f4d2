// Stand-in for the c5277_interfaces library: told when an interface appears or goes.
package c5277_interfaces.listeners;

import c5277_interfaces.interfaces.Interface;

public interface InterfaceDetectHandler{
	// returns the uid of the gateway served by the interface, or null
	String found(Interface l_iface);
	void lost(Interface l_iface);
}
