// Stand-in for the c5277_interfaces library: languages.
package c5277_interfaces.enums;

public enum ELang{
	ENG(0);

	private final int id;

	ELang(int l_id) {id = l_id;}

	public int get_id() {return id;}

	public static ELang fromInt(int l_id) {
		for(ELang item : values()) if(item.id == l_id) return item;
		return ENG;
	}
}
