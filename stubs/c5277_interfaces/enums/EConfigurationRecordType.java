// Stand-in for the c5277_interfaces library: configuration record types.
package c5277_interfaces.enums;

public enum EConfigurationRecordType{
	DEFAULT(0);

	private final int id;

	EConfigurationRecordType(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EConfigurationRecordType fromInt(int l_id) {
		for(EConfigurationRecordType item : values()) if(item.id == l_id) return item;
		return DEFAULT;
	}
}
