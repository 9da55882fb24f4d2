// Stand-in for the c5277_interfaces library: callback through which an event driver pushes a packet to the core.
package c5277_interfaces;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;

public interface DeviceHandler{
	EProcResult event(DeviceInstance l_instance, Packet l_packet);
}
