// Stand-in for the wprot library: keyed array node.
package ru.pp.w5277c.wprot;

public class wArray extends wObject {
	public wArray(Enum<?> l_id) {
		super(l_id);
	}

	@Override
	protected int get_type() {
		return T_ARR;
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}
}
