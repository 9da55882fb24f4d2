// Stand-in for the c5277_interfaces library: device network status.
package c5277_interfaces.enums;

public enum ENetworkStatus{
	OK(0),
	READY(1),
	UNSTABLE(2),
	INVALID_DATA(3),
	COMM_FAULT(4),
	UNREACHABLE(5),
	INIT_FAULT(6),
	FAULT(7),
	LIMIT(8);

	private final int id;

	ENetworkStatus(int l_id) {id = l_id;}

	public int get_id() {return id;}
}
