// Stand-in for the wprot library: byte array leaf.
package ru.pp.w5277c.wprot;

public class wBytes extends wObject {
	public wBytes(Enum<?> l_id, byte[] l_value) {
		super(l_id);
		value = l_value;
	}

	@Override
	protected int get_type() {
		return T_BYTES;
	}
}
