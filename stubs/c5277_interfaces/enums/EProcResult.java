// Stand-in for the c5277_interfaces library: driver call results.
package c5277_interfaces.enums;

public enum EProcResult{
	OK(0),
	FAULT(1),
	UNSUPPORTED(2),
	REJECTED(3),
	SENSELESS(4),
	BUSY(5),
	TIMEOUT(6),
	BAD_CONNECTION(7),
	INVALID_DATA(8),
	PARTIAL(9),
	IN_ORDER(10),
	ASYNC_WAIT(11);

	private final int id;

	EProcResult(int l_id) {id = l_id;}

	public int get_id() {return id;}
}
