// Stand-in for the ru.p5277.common library: order types.
package ru.p5277.common;

public enum EControllerOrderType{
	UNKNOWN(0),
	INQUIRE(1),
	RESTART(2),
	RESET(3),
	FULL_RESET(4),
	INFO(5),
	FW_UPDATE(6),
	CONFIGURATION_GET(7),
	CONFIGURATION_SET(8),
	DISCOVERY(9),
	PNP_DEVICES_ADD(10),
	SERVICE_EXEC(11),
	SERVER_BRIDGE(12),
	BRIDGE_CONNECT(13),
	BRIDGE_DISCONNECT(14),
	BRIDGE_DATAPACKET(15),
	BRIDGE_LINK_ACTIVATED(16),
	BRIDGE_LINK_DEACTIVATED(17),
	LOCAL_PROJECT_READ(18),
	LOCAL_PROJECT_RESET(19),
	LOCAL_SCB_READ(20),
	LOCAL_SCB_RESET(21),
	EXTERNAL_SCENARIO_EXEC(22),
	VERSION_UPDATE(23);

	private final int id;

	EControllerOrderType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EControllerOrderType fromInt(int l_id) {
		for(EControllerOrderType item : values()) if(item.id == l_id) return item;
		return UNKNOWN;
	}
}
