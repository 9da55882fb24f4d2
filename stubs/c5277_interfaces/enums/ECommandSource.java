// Stand-in for the c5277_interfaces library: who issued a device command.
package c5277_interfaces.enums;

public enum ECommandSource{
	CLIENT(0),
	SCENARIO(1),
	SCHEDULE(2);

	private final int id;

	ECommandSource(int l_id) {id = l_id;}

	public int get_id() {return id;}
}
