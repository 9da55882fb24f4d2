// Stand-in for the c5277_interfaces library: device command types.
package c5277_interfaces.enums;

public enum ECommandType{
	TURN_OFF(0),
	TURN_ON(1),
	SWITCH(2),
	SET_VALUE(3),
	SET_MODE(4),
	SET_POWER(5),
	SET_TIMER(6),
	EXECUTE(7),
	CANCEL(8),
	UNKNOWN(255);

	private final int id;

	ECommandType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static ECommandType fromInt(int l_id) {
		for(ECommandType item : values()) if(item.id == l_id) return item;
		return UNKNOWN;
	}
}
