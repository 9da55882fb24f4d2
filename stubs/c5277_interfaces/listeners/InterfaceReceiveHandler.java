// Stand-in for the c5277_interfaces library: receives packets an interface gets unasked.
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;

public interface InterfaceReceiveHandler{
	void got_packet(Packet l_packet);
}
