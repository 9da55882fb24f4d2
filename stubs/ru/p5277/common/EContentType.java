// Stand-in for the ru.p5277.common library: kinds of downloadable content.
package ru.p5277.common;

public enum EContentType{
	PROJECT(1),
	SCENARIOS(2),
	DEVICE_LIBRARY(3),
	GATEWAY_LIBRARY(4),
	SERVICE_LIBRARY(5),
	INFORM_SCRIPT(6),
	LIBRARIES_INFO(7),
	LAST_VERSION(8);

	private final int id;

	EContentType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EContentType fromInt(int l_id) {
		for(EContentType item : values()) if(item.id == l_id) return item;
		return null;
	}
}
