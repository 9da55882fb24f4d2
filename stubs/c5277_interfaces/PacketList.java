// Stand-in for the c5277_interfaces library: packets collected from several senders (broadcast replies).
package c5277_interfaces;

import java.util.LinkedList;
import java.util.List;

public class PacketList extends Packet{
	private final List<Packet> packets = new LinkedList<>();

	public List<Packet> get_packets() {return packets;}
}
