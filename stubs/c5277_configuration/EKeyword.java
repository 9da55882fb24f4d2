// Stand-in for the c5277_configuration library: configuration record keywords.
package c5277_configuration;

public enum EKeyword{
	NAME(1),
	PASSWORD(2);

	private final int id;

	EKeyword(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static EKeyword fromInt(int l_id) {
		for(EKeyword item : values()) if(item.id == l_id) return item;
		return null;
	}
}
