// Stand-in for the ru.p5277.common library: packet codes (requests and replies).
package ru.p5277.common;

public enum EProtocolCode{
	OK(0x0000),
	FAULT(0x0001),
	UNSUPPORTED(0x0002),
	INVALID_PARAMS(0x0003),
	INVALID_SESSION(0x0004),
	ACCESS_DENIED(0x0005),
	ABSENT(0x0006),
	DELETED(0x0007),
	NOT_EMPTY(0x0008),
	SENSELESS(0x0009),
	DDOS(0x000A),
	LOGIN(0x0100),
	LOGOUT(0x0101),
	ECHO(0x0102),
	LOCATION_SELECT(0x0103),
	COMMAND(0x0104),
	DEVICE_RENAME(0x0105),
	DEVICE_REPLACE(0x0106),
	PROJECT_READ(0x0107),
	PROJECT_APPLY(0x0108),
	SCENARIO_GROUP_HEADERS(0x0109),
	SCENARIO_GROUP_GET(0x010A),
	SCENARIO_GROUP_APPLY(0x010B),
	SCENARIO_GROUP_DELETE(0x010C),
	CNTR_REGISTRATE(0x0200),
	CNTR_LOGIN(0x0201),
	CNTR_LOGOUT(0x0202),
	CNTR_ECHO(0x0203),
	CNTR_INFORM(0x0204),
	CNTR_ORDER(0x0205),
	CNTR_DISCOVERY(0x0206),
	CNTR_DATA_GET(0x0207),
	DOWNLOAD_INIT(0x0210),
	DOWNLOAD(0x0211),
	DOWNLOAD_DONE(0x0212);

	private final int id;

	EProtocolCode(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EProtocolCode fromId(int l_id) {
		for(EProtocolCode item : values()) if(item.id == l_id) return item;
		return UNSUPPORTED;
	}
}
