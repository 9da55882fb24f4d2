// Stand-in for the c5277_interfaces library: a place as seen by an inform script.
package c5277_interfaces.scenarios;

public class SCPlace{
	private final long id;
	private final String name;

	public SCPlace(long l_id, String l_name) {id = l_id; name = l_name;}

	public long get_id() {return id;}
	public String get_name() {return name;}
}
