// Stand-in for the c5277_interfaces library: device polling period.
package c5277_interfaces.enums;

public enum EInterrogatePeriod{
	BY_LOCATION(0, Long.MAX_VALUE),
	PER_5_MINUTE(1, 5 * 60 * 1000);

	private final int id;
	private final long period;

	EInterrogatePeriod(int l_id, long l_period) {id = l_id; period = l_period;}

	public int get_id() {return id;}

	public long get_period() {return period;}

	public static EInterrogatePeriod fromInt(int l_id) {
		for(EInterrogatePeriod item : values()) if(item.id == l_id) return item;
		return BY_LOCATION;
	}
}
