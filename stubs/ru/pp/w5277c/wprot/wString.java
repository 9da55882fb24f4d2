// Stand-in for the wprot library: UTF-8 string leaf.
package ru.pp.w5277c.wprot;

import java.io.UnsupportedEncodingException;

public class wString extends wObject {
	public wString(Enum<?> l_id, String l_value) throws UnsupportedEncodingException {
		super(l_id);
		value = l_value;
	}

	@Override
	protected int get_type() {
		return T_STR;
	}
}
