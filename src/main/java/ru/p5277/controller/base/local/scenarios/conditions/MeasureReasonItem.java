/*
 * Base of condition items. It reads the mid, condition type, two trimmed value strings, lock flag
 * and optional lock value from a wire object, and writes them back in get_wobjs. It also holds the
 * last result and value string that subclasses update and formula items read through the mid map.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public abstract class MeasureReasonItem {
    protected c5277_instance root_inst;
	/**
	 * Stays 0 when MID is absent.
	 */
	protected int mid = 0;
	protected EConditionType condition_type;
    protected String value1_str, value2_str;
    protected boolean lock = false;
    protected String lock_value= "";
    protected Object last_value = null;
    /**
     * Starts as "", not null, so a formula can reference this item before its first check.
     */
    protected String last_value_str = "";
    protected Boolean last_result = null;

    public MeasureReasonItem(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
        root_inst = l_root_inst;
		if(l_wobj.contains(ru.p5277.common.wDict.MID)) mid = l_wobj.get(ru.p5277.common.wDict.MID).getInteger();
		condition_type = EConditionType.fromInt(l_wobj.get(ru.p5277.common.wDict.CONDITION_TYPE_ID).getInteger());
        value1_str = l_wobj.get(ru.p5277.common.wDict.VALUE1).getString().trim();
        value2_str = l_wobj.get(ru.p5277.common.wDict.VALUE2).getString().trim();
        lock = l_wobj.get(ru.p5277.common.wDict.LOCK).getBoolean();
        if(l_wobj.contains(ru.p5277.common.wDict.LOCK_VALUE)) lock_value = l_wobj.get(ru.p5277.common.wDict.LOCK_VALUE).getString().trim();
    }

	public int get_mid() {
		return mid;
	}

    public EConditionType get_condition_type() {
        return condition_type;
    }

    public Boolean get_last_result() {
        return last_result;
    }

    public Object get_last_value() {
        return last_value;
    }

	public String get_last_value_str() {
		return last_value_str;
	}

	public wObject get_wobjs() throws Exception {
		wObject result = new wObject();
		result.add(new wNumber(ru.p5277.common.wDict.MID, mid));
		result.add(new wNumber(ru.p5277.common.wDict.CONDITION_TYPE_ID, condition_type.get_id()));
		result.add(new wString(ru.p5277.common.wDict.VALUE1, value1_str));
		result.add(new wString(ru.p5277.common.wDict.VALUE2, value2_str));
        result.add(new wNumber(ru.p5277.common.wDict.LOCK, lock));
        result.add(new wString(ru.p5277.common.wDict.LOCK_VALUE, lock_value));
		return result;
	}

    /**
     * The value string goes back to "" rather than null, so a formula referencing this item still
     * passes its null check and substitutes an empty string.
     */
    public void reset_trigger() {
        last_result = null;
        last_value_str = "";
    }
}
