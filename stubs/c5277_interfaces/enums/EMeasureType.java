// Stand-in for the c5277_interfaces library: measure types with their value types.
package c5277_interfaces.enums;

public enum EMeasureType{
	UNKNOWN(0, EVarType.HEXBYTES),
	TEMPERATURE(16, EVarType.FLOAT),
	HUMIDITY(17, EVarType.INTEGER),
	VOLTAGE(18, EVarType.DOUBLE),
	STATE(19, EVarType.BOOLEAN),
	CNTR_PORT(20, EVarType.BOOLEAN),
	DATAPACKET(21, EVarType.HEXBYTES),
	EVENT_TIMESTAMP(22, EVarType.TIMESTAMP);

	private final int id;
	private final EVarType var_type;

	EMeasureType(int l_id, EVarType l_var_type) {id = l_id; var_type = l_var_type;}

	public int get_id() {return id;}

	public EVarType get_var_type() {return var_type;}

	// unknown ids (also the controller's own 1..6, EIntMeasureType) give UNKNOWN: Datashot.toString names every key
	public static EMeasureType fromInt(int l_id) {
		for(EMeasureType item : values()) if(item.id == l_id) return item;
		return UNKNOWN;
	}
}
