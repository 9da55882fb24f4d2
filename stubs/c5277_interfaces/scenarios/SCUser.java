// Stand-in for the c5277_interfaces library: a user as seen by an inform script.
package c5277_interfaces.scenarios;

public class SCUser{
	private final long id;
	private final String login;

	public SCUser(long l_id, String l_login) {id = l_id; login = l_login;}

	public long get_id() {return id;}
	public String get_login() {return login;}
}
