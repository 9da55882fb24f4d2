// Stand-in for the c5277_interfaces library: log record types.
package c5277_interfaces.enums;

public enum ELogType{
	DBG(0),
	INF(1),
	WRN(2),
	ERR(3),
	PNC(4);

	private final int id;

	ELogType(int l_id) {id = l_id;}

	public int get_id() {return id;}
}
