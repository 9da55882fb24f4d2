/*
 * Evaluates a text formula in which ID placeholders followed by two hex digits are replaced with
 * the last value strings of other condition items, then compares the numeric result with value1 or
 * the value1–value2 range. A lock value gives hysteresis, so values inside the band keep the
 * previous result. The constructor decodes the base64 UTF-8 text, turns control characters into
 * spaces and shortens double spaces. check_state needs every referenced mid to be present in the
 * map with a non-null value string. Otherwise the check is abandoned with an error log, and the
 * previous result is kept.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import com.fathzer.soft.javaluator.DoubleEvaluator;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class MeasureReasonFormulaItem extends MeasureReasonItem {
	/**
	 * Reused on every call; find(pos) resets it each time. It matches exactly two hex digits, so
	 * mids from 0 to 255 can be referenced.
	 */
	protected Matcher matcher;	//Список переменных вида ID{mid}, где mid задаётся параметром MRI по её mid (в hex)
	private String text;
	private float value1 = 0, value2 = 0;
    private float local_lock_value = 0;
	private DoubleEvaluator de = new DoubleEvaluator();

	public MeasureReasonFormulaItem(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, l_wobj);
		if(null != value1_str && !value1_str.isEmpty()) value1 = Float.parseFloat(value1_str);
		if(null != value2_str && !value2_str.isEmpty()) value2 = Float.parseFloat(value2_str);
        // A lock value that is empty or not numeric leaves 0, which gives no hysteresis band.
        try { local_lock_value = Float.parseFloat(lock_value);} catch(Exception ignored) {}
        if(null != value2_str && !value2_str.isEmpty()) value2 = Float.parseFloat(value2_str);

		text = new String(Utils.parseBase64Binary(l_wobj.get(ru.p5277.common.wDict.TEXT).getString()), "UTF-8").replaceAll("[\\x00-\\x1F\\x7F]", " ");
        // A single pass, so a run of four spaces becomes two rather than one.
        text = text.replaceAll("  ", " ");	//Заменяем двойные пробелы одинарными
		matcher = Pattern.compile("ID[0-9a-fA-F][0-9a-fA-F]").matcher(text);
	}

	public void check_state(Map<Integer, MeasureReasonItem> l_mris_by_mid, StringBuilder l_log_sb) {
		try {
			if(root_inst.is_scenarios_logging()) l_log_sb.append("MRFI:").append(this.toString()).append(",");
			String formula = text;
			// Example: "ID1F*2" gives mid 31; replaceAll substitutes every occurrence of that
			// placeholder, so repeated references are handled by the first match.
			for(int pos = 0; matcher.find(pos); pos = matcher.end()) {
				String mid_str = text.substring(matcher.start() + 2, matcher.end());
				int mid = Integer.parseInt(mid_str,16);
				MeasureReasonItem mri = l_mris_by_mid.get(mid);
				// The thrown exception is caught at the bottom and logged; last_result and
				// last_value_str stay unchanged, and this item is not registered in the map.
				if(null == mri || null == mri.get_last_value_str()) throw new Exception();
				formula = formula.replaceAll("ID" + mid_str, mri.get_last_value_str());
			}
			if(root_inst.is_scenarios_logging()) l_log_sb.append("MRFI,formula:").append(formula).append(",");
			// Starts from the previous result, so a value inside the lock band keeps it.
			Boolean result = last_result;
			Float value = null;
			try { value = de.evaluate(formula).floatValue(); }
			catch(Exception ex) { if(root_inst.is_scenarios_logging()) root_inst.log(ELogType.WRN, "MRFI,bad formula:" + formula); result = false; }
			if(root_inst.is_scenarios_logging()) l_log_sb.append("MRFI,formula_result:").append(value).append(",");
			if(null != value) {
				switch (condition_type) {
					case NOP:
						//Do nothing!
						break;
					case EQUAL:
						// Exact float equality; the lock value plays no part for EQUAL and
						// NOT_EQUAL.
						result = value == value1;
						break;
					case NOT_EQUAL:
						result = value != value1;
						break;
					case MORE:
						// Example with value1 10 and lock 2: 10.5 sets true, 8 sets false, 9 keeps
						// the previous result.
						if (value > value1) result = true;
						if (value <= value1 - local_lock_value) result = false;
						break;
					case MORE_EQUAL:
						if (value >= value1) result = true;
						if (value < value1 - local_lock_value) result = false;
						break;
					case LESS:
						if (value < value1) result = true;
						if (value >= value1 + local_lock_value) result = false;
						break;
					case LESS_EQUAL:
						if (value <= value1) result = true;
						if (value > value1 + local_lock_value) result = false;
						break;
					case IN:
						// Example with range 10–20 and lock 1: 15 sets true, 8.5 or 21.5 sets
						// false, 9.5 keeps the previous result.
						if (value >= value1 && value <= value2) result = true;
						if (value < value1 - local_lock_value || value > value2 + local_lock_value) result = false;
						break;
					case OUT:
						if (value < value1 || value > value2) result = true;
						// False only well inside the range: with 10–20 and lock 1, 15 sets false,
						// 25 sets true, 10.5 keeps the previous result.
						if (value >= value1 + local_lock_value && value <= value2 - local_lock_value) result = false;
						break;
					default:
						root_inst.log(ELogType.ERR, toString(), "Unsupported condition type:" + condition_type.toString());
						break;
				}
				last_value_str = null == value ? null : Float.toString(value);
			} else {
				last_value_str = null;
			}
			last_result = result;
			// Registering itself lets formulas evaluated later in the same pass reference this
			// mid.
			l_mris_by_mid.put(mid, this);
			if(root_inst.is_scenarios_logging()) l_log_sb.append("MRFI,last_result:").append(null == last_result ? "null" : Boolean.toString(last_result)).append(",");
		} catch(Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}
	}

	@Override
	public wObject get_wobjs() throws Exception {
		wObject result = super.get_wobjs();
		// The text is the cleaned text, so input with control characters or double spaces is not
		// written back unchanged.
		result.add(new wString(ru.p5277.common.wDict.TEXT, Utils.printBase64Binary(text.getBytes("UTF-8"))));
		return result;
	}

	@Override
	public String toString() {
		return text + " " + (EConditionType.NOP == condition_type ? "" : condition_type.toString() + " " + value1_str + (null == value2_str || value2_str.isEmpty()? "" : " - " + value2_str) +
                (null == lock_value ? "" : "[" + lock_value + "]") + ", last result:" + (null == last_result ? "null" : Boolean.toString(last_result)));
	}
}
