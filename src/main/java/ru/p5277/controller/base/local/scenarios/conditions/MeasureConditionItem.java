/*
 * Tests one measured value against a configured condition and keeps the outcome between calls.
 * Each check_state overload handles one kind of value (boolean, raw bytes, float or long) and
 * recomputes only when the sample timestamp differs from the last one seen. The numeric overloads
 * apply hysteresis: the result is set when the threshold is crossed and cleared only once the
 * value has moved lock_value past it, so values in between keep the previous result. The stored
 * result and value string feed the owning condition's fold and keyword text. The measure type id
 * is split at construction and rebuilt for serialisation.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EAnalyzeType;
import ru.p5277.controller.base.enums.EConditionType;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class MeasureConditionItem extends MeasureReasonItem {
    
    /**
     * Defaults to VALUE when the object carries no analyze type.
     */
    private EAnalyzeType analyze_type=EAnalyzeType.VALUE;
    private EMeasureType measure_type;
    private int subtype_id=0;
    private long last_timestamp=0l;
    /**
     * Copied from the owner's AND or OR mode and returned by NOP conditions, so a NOP item neither
     * fails an AND fold nor satisfies an OR fold.
     */
    private boolean and_op;
    
    public MeasureConditionItem(c5277_instance l_root_inst,boolean l_and_op,wObject l_wobj)  throws Exception {
        super(l_root_inst,l_wobj);
        if (l_wobj.contains(wDict.ANALYZE_TYPE_ID)) {
            analyze_type = EAnalyzeType.fromInt(l_wobj.get(wDict.ANALYZE_TYPE_ID).getInteger());
        }
        // low 24 bits: measure type, high bits: subtype
        int full_measure_type_id=l_wobj.get(wDict.MEASURE_TYPE_ID).getInteger();
        // For example, 0x02000005 gives type id 5 and subtype 2; the arithmetic shift keeps the
        // sign of a negative id.
        measure_type=EMeasureType.fromInt(full_measure_type_id&0xffffff);
        subtype_id=full_measure_type_id>>24;
        and_op=l_and_op;
        // Starts false, so an item counts as not met before its first sample.
        last_result=false;
    }
    
    public EAnalyzeType get_analyze_type() {
        return analyze_type;
    }
    
    public EMeasureType get_measure_type() {
        return measure_type;
    }
    
    public boolean check_state(long l_timestamp,boolean l_value) {
        boolean result=last_result;
        boolean value=false;
        // A repeated timestamp returns the stored result without re-evaluating it.
        if(last_timestamp!=l_timestamp) {
            last_value=l_value;
            if(EConditionType.EQUAL==condition_type) {
                // The expected value is true only when value1_str is "true", "y" or "yes" in any
                // case, or "1". For example, value1 "Yes" with a true sample gives true.
                if(value1_str.equalsIgnoreCase("true") || value1_str.equals("1") || value1_str.equalsIgnoreCase("y") || value1_str.equalsIgnoreCase("yes")) {
                    value=true;
                }
                if(lock && !(value1_str.equalsIgnoreCase("true") || value1_str.equals("1") || value1_str.equalsIgnoreCase("y") || value1_str.equalsIgnoreCase("yes"))) {
                    value=false;
                }
            }
            else 
            if(EConditionType.NOT_EQUAL==condition_type) {
                // NOT_EQUAL expects the opposite, so value1 "yes" is met by a false sample.
                if(!(value1_str.equalsIgnoreCase("true") || value1_str.equals("1") || value1_str.equalsIgnoreCase("y") || value1_str.equalsIgnoreCase("yes"))) {
                    value=true;
                }
                if(lock && (value1_str.equalsIgnoreCase("true") || value1_str.equals("1") || value1_str.equalsIgnoreCase("y") || value1_str.equalsIgnoreCase("yes"))) {
                    value=false;
                }
            }
            // Any other condition type leaves the expected value false, so it is met by a false
            // sample.
            result=l_value==value;
            // Holds the expected value, not the sample.
            last_value_str=Boolean.toString(value);
            last_timestamp=l_timestamp;
            last_result=result;
        }
        return result;
    }
    
    public boolean check_state(long l_timestamp,byte[] l_value) {
        boolean result=last_result;
        byte[] value=null;
        if(last_timestamp!=l_timestamp) {
            last_value=l_value;
            // value1_str is read as hex bytes and compared by content; the display string is the
            // expected bytes re-encoded.
            value=Utils.parseHexBinary(value1_str);
            if(EConditionType.NOP==condition_type) {
                result=and_op;
                last_value_str=Utils.printHexBinary(value);
                last_timestamp=l_timestamp;
                last_result=result;
            }
            else
            if(EConditionType.EQUAL==condition_type) {
                result=Arrays.equals(l_value,value);
                last_value_str=Utils.printHexBinary(value);
                last_timestamp=l_timestamp;
                last_result=result;
            }
        }
        // For any other condition type the timestamp is not recorded, and the stored result is
        // returned.
        return result;
    }
    
    public boolean check_state(long l_timestamp,float l_value) {
        boolean result=last_result;
        if(last_timestamp!=l_timestamp) {
            float local_value1=0;
            // Empty or unparsable thresholds count as 0.
            if(!value1_str.isEmpty()) try{local_value1=Float.parseFloat(value1_str);}catch(Exception ex) {}
            float local_value2=0;
            if(!value2_str.isEmpty()) try{local_value2=Float.parseFloat(value2_str);}catch(Exception ex) {}
            float local_lock_value=0;
            if(!lock_value.isEmpty()) try{local_lock_value=Float.parseFloat(lock_value);}catch(Exception ex) {}
            switch(condition_type) {
                case NOP: 
                    result=and_op; 
                    break;
                case EQUAL: 
                    result=l_value==local_value1;
                    break;
                case NOT_EQUAL: 
                    result=l_value!=local_value1;
                    break;
                case MORE: 
                    // Hysteresis example: with value1 30 and lock 2, a sample of 31 sets true, 29
                    // keeps the previous result and 28 clears it. A lock of 0 gives a plain
                    // comparison.
                    if(l_value>local_value1) result=true;// set
                    if(l_value<=local_value1-local_lock_value) result=false;// unset
                    break;
                case MORE_EQUAL: 
                    if(l_value>=local_value1) result=true;// set
                    if(l_value<local_value1-local_lock_value) result=false;// unset
                    break;
                case LESS: 
                    if(l_value<local_value1) result=true;// set 
                    if(l_value>=local_value1+local_lock_value) result=false;// unset
                    break;
                case LESS_EQUAL: 
                    if(l_value<=local_value1) result=true;// set
                    if(l_value>local_value1+local_lock_value) result=false;// unset
                    break;
                case IN:
                    // IN is met inside [value1, value2] and cleared only outside [value1-lock,
                    // value2+lock]. For example, with 10..20 and lock 1, 9.5 keeps the result and
                    // 8.9 clears it.
                    if(l_value>=local_value1 && l_value<=local_value2) result=true;// set
                    if(l_value < local_value1 - local_lock_value || l_value > local_value2 + local_lock_value) result=false;// unset                    
                    break;
                case OUT:
                    // OUT is met below value1 or above value2, and cleared only once the value is
                    // back inside [value1+lock, value2-lock].
                    if(l_value<local_value1 || l_value>local_value2) result=true;// set                      
                    if(l_value >= local_value1 + local_lock_value && l_value <= local_value2 - local_lock_value) result=false;// unset
                    break;
                default:
                    // Unknown types are logged and keep the previous result.
                    root_inst.log(ELogType.ERR,toString(),"Unsupported condition type:"+condition_type.toString());
            }
            last_value=l_value;
            // The exact binary value of the float is rounded half-up to two decimals; e.g. 1.5f
            // gives "1.50".
            BigDecimal bd=new BigDecimal(l_value).setScale(2, RoundingMode.HALF_UP);
            last_value_str=bd.toPlainString();
            last_value=l_value;
            last_result=result;
            last_timestamp=l_timestamp;
        }
        return result;
    }
    
    /**
     * Same rules as the float overload with whole-number thresholds. It returns the sample rather
     * than the result, converted to seconds for DELTA_TIME_MORE, and unchanged when the timestamp
     * repeats.
     */
    public long check_state(long l_timestamp,long l_value) {
        boolean result=last_result;
        if(last_timestamp!=l_timestamp) {
            long local_value1=0;
            // A threshold with a fraction, such as "30.5", fails Long.parseLong and becomes 0.
            if(!value1_str.isEmpty()) try{local_value1=Long.parseLong(value1_str);}catch(Exception ex) {}
            long local_value2=0;
            if(!value2_str.isEmpty()) try{local_value2=Long.parseLong(value2_str);}catch(Exception ex) {}
            long local_lock_value=0;
            if(!lock_value.isEmpty()) try{local_lock_value=Long.parseLong(lock_value);}catch(Exception ex) {}
            switch(condition_type) {
                case NOP: 
                    result=and_op; 
                    break;
                case EQUAL: 
                    result=l_value==local_value1;
                    break;
                case NOT_EQUAL: 
                    result=l_value!=local_value1;
                    break;
                case MORE: 
                    if(l_value>local_value1) result=true;// set
                    if(l_value<=local_value1-local_lock_value) result=false;// unset
                    break;
                case MORE_EQUAL: 
                    if(l_value>=local_value1) result=true;// set
                    if(l_value<local_value1-local_lock_value) result=false;// unset
                    break;
                case LESS: 
                    if(l_value<local_value1) result=true;// set 
                    if(l_value>=local_value1+local_lock_value) result=false;// unset
                    break;
                case LESS_EQUAL: 
                    if(l_value<=local_value1) result=true;// set
                    if(l_value>local_value1+local_lock_value) result=false;// unset
                    break;
                case IN:
                    if(l_value>=local_value1 && l_value<=local_value2) result=true;// set
                    if(l_value < local_value1 - local_lock_value || l_value > local_value2 + local_lock_value) result=false;// unset
                    break;
                case OUT:
                    if(l_value<local_value1 || l_value>local_value2) result=true;// set
                    if(l_value >= local_value1 + local_lock_value && l_value <= local_value2 - local_lock_value) result=false;// unset
                    break;
                case DELTA_TIME_MORE:
                    // The sample is a time, and the check uses its age. For example, current time
                    // 1,000,000 and sample 940,000 give 60, which sets the result when value1 is
                    // 30.
                    long delta=root_inst.get_current_time()-l_value;
                    delta=delta/1000l;// convert to seconds
                    // The age replaces the sample, so last_value, last_value_str and the return
                    // value all hold the age.
                    l_value=delta;
                    if(l_value>local_value1) result=true;// set
                    if(l_value<=local_value1-local_lock_value) result=false;// unset
                    break;
                default:
                    root_inst.log(ELogType.ERR,toString(),"Unsupported condition type:"+condition_type.toString());
            }
            last_value=l_value;
            last_value_str=Long.toString(l_value);
            last_result=result;
            last_timestamp=l_timestamp;
        }
        return l_value;
    }
    
    public int get_subtype_id() {
        return subtype_id;
    }
    
    public long get_last_timestamp() {
        return last_timestamp;
    }
    
    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = super.get_wobjs();
        // Rebuilds the id split in the constructor; e.g. subtype 2 and type 5 give 0x02000005.
        result.add(new wNumber(wDict.MEASURE_TYPE_ID,(subtype_id<<24)+measure_type.get_id()));
        return result;
    }
    
    public int get_full_measure_type_id() {
        // Gives the same combined id as the serialised form.
        return (subtype_id<<24)+measure_type.get_id();
    }

    @Override
    public void reset_trigger() {
        super.reset_trigger();
        // Returns to false, the constructor's starting state, after the base class reset.
        last_result=false;
    }
    
    @Override
    public String toString() {
        // Shows the subtype in brackets when non-zero and omits thresholds for NOP. It adds " -
        // value2" when that is set, and the lock in brackets when present.
        return measure_type.toString()+(0==subtype_id?"":"["+Integer.toString(subtype_id)+"]")
                +" "
                +condition_type.toString()
                +(EConditionType.NOP==condition_type?"":(" "+value1_str+(null==value2_str || value2_str.isEmpty()?"":(" - "+value2_str))+(null!=lock_value?"["+lock_value+"]":"")))
                +", last result:"+Boolean.toString(last_result)
                ;
    }
}
