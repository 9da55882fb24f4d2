// Stand-in for the c5277_interfaces library: device and interface parameter types.
package c5277_interfaces.enums;

public enum EParamType{
	UID(1),
	BUS_ADDR(2),
	IP_ADDR(3),
	NET_PORT(4),
	MAC_ADDRESS(5),
	BROADCAST(6),
	TIMEOUT(7),
	SERIAL_PORT_NAME(8),
	SERIAL_BAUDRATE(9),
	SERIAL_DATABIT_QNT(10),
	SERIAL_STOPBIT_QNT(11),
	BEFORE_CONNECT_DELAY(12),
	AFTER_CONNECT_DELAY(13);

	private final int id;

	EParamType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EParamType from_id(int l_id) {
		for(EParamType item : values()) if(item.id == l_id) return item;
		return null;
	}
}
