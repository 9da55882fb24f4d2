// Stand-in for the c5277_interfaces library: hardware interface types.
package c5277_interfaces.enums;

public enum EInterfaceType{
	USB(1),
	UART(2),
	I2C(3),
	TTL_GPIO(4),
	TCP_IP(5),
	UDP_IP(6),
	BLUETOOTH(7),
	SERVER_BRIDGE(8);

	private final int id;

	EInterfaceType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EInterfaceType fromInt(int l_id) {
		for(EInterfaceType item : values()) if(item.id == l_id) return item;
		return null;
	}
}
