// Stand-in for the wprot library: number or boolean leaf (integral values travel as 64 bit, floating as double).
package ru.pp.w5277c.wprot;

public class wNumber extends wObject {
	public wNumber(Enum<?> l_id, Number l_value) {
		super(l_id);
		value = l_value;
	}

	public wNumber(Enum<?> l_id, Boolean l_value) {
		super(l_id);
		value = l_value;
	}

	public wNumber(Number l_value) {
		value = l_value;
	}

	@Override
	protected int get_type() {
		return (value instanceof Boolean) ? T_BOOL : (value instanceof Double || value instanceof Float) ? T_DOUBLE : T_LONG;
	}
}
