/*
 * Evaluates one device's measure conditions against the latest per-device measures snapshot and
 * combines their results with AND or OR. The constructor builds one condition item per entry of
 * the ITEMS list, but only when the ID is present, and marks the device for checking on every poll
 * if any condition depends on elapsed time. check_state finds the device's measures in the map it
 * is given and picks each condition's value by a key built from subtype and measure type. It feeds
 * the condition the current value, the previous value or their difference, and folds each
 * condition's result into last_result. It also registers each condition by mid, which is where
 * formula items later read value strings. reset_trigger clears the remembered results and
 * timestamps so the next check starts fresh.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.EMeasureType;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EAnalyzeType;
import ru.p5277.controller.base.enums.EConditionType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Holds one device's condition items and the state that carries from one check_state call to the
 * next.
 */
public class MeasureReasonDeviceItem {
    protected c5277_instance root_inst;
    protected Scenario scenario;
    protected Long device_id;

    /**
     * Filled once in the constructor; it stays empty when the ID is null or ITEMS is absent, and
     * then check_state folds nothing, so last_result is simply the and_op seed.
     */
    protected LinkedList<MeasureConditionItem> mcis = new LinkedList<>();

    /**
     * Snapshot timestamp seen at the previous check; 0 means none seen yet, which is also what
     * reset_trigger restores.
     */
    protected long last_datashot_timestamp = 0;
    /**
     * The event timestamp when the measures carried EVENT_TIMESTAMP, otherwise the exec timestamp
     * passed in; get_exec_timestamp returns it.
     */
    protected long last_timestamp = 0;
    /**
     * Null until the first completed check and again after reset_trigger.
     */
    protected Boolean last_result = null;
    protected boolean checking_everytime = false;
    private boolean and_op;
    private Datashot datashot = null;
    /**
     * Previous raw reading per condition item, used for LAST_VALUE and VALUE_DELTA; reset_trigger
     * does not clear it, so the previous reading survives a reset.
     */
    private Map<MeasureConditionItem, Object> last_values = new HashMap<>();

    public MeasureReasonDeviceItem(c5277_instance l_root_inst, Scenario l_scenario, wObject l_wobj, boolean l_and_op) throws Exception {
        root_inst = l_root_inst;
        scenario = l_scenario;
        and_op = l_and_op;

        // The ID can come back as null, and then no condition items are built.
        device_id = l_wobj.get(ru.p5277.common.wDict.ID).getLong();

        if((null != device_id) && l_wobj.contains(ru.p5277.common.wDict.ITEMS)) {
            for(wObject witem : l_wobj.get(ru.p5277.common.wDict.ITEMS).getItems()) {
                MeasureConditionItem mci = new MeasureConditionItem(l_root_inst, l_and_op, witem);
                // Elapsed-time conditions can change without new data arriving, so such a device
                // must be re-evaluated on every poll, not only when the snapshot timestamp moves.
                if(EConditionType.DELTA_TIME_MORE == mci.get_condition_type() || EAnalyzeType.TIMELIFE == mci.get_analyze_type()) {
                    checking_everytime = true;    //условие должно проверяться при каждом опросе
                }
                mcis.add(mci);
            }
        }
    }

    /**
     * Returns false when there is no ID or the project has no such device; as a side effect it
     * caches the device's current datashot.
     */
    public boolean is_inquiring() {
        Device device = null == device_id ? null : root_inst.get_config().get_project().get_device(device_id);
        if(null == device) return false;
        datashot = device.get_datashot();
        return device.is_inquiring();
    }

    //true - значение переменной изменилось по сравнению с предыдущим значением
    public boolean check_state(long l_exec_timestamp, EScenarioType l_scenario_type, HashMap<Long, DeviceMeasures> l_dms, StringBuilder l_log_sb, AtomicBoolean l_ev_timestamp_changed, Map<Integer, MeasureReasonItem> l_mris_by_mid) {
        // With no measures for this device, or a null or zero snapshot timestamp, the method
        // returns false before touching any state, so last_result and last_timestamp keep their
        // old values.
        Map<Integer, Object> measures = null == device_id || null == l_dms.get(device_id) ? null : l_dms.get(device_id).get_measures();
        if(null == measures) return false;
        Long datashot_timestamp = l_dms.get(device_id).get_timestamp();
        if(null == datashot_timestamp || 0 == datashot_timestamp) return false;
        boolean result = false;
        long timestamp = l_exec_timestamp;
        // Computed before last_datashot_timestamp is overwritten: with a previous 1000 and a new
        // 1000 this is false unless checking_everytime is set, while a new 2000 gives true.
        boolean changed = checking_everytime || last_datashot_timestamp != datashot_timestamp;
        last_datashot_timestamp = datashot_timestamp;
        // An EVENT_TIMESTAMP measure replaces the exec timestamp as this check's timestamp; it is
        // cast to long, so it must be stored as a Long.
        Object obj = measures.get(EMeasureType.EVENT_TIMESTAMP.get_id());
        if(null != obj) {
            timestamp = (long)obj;
            // Each device that carries an event timestamp overwrites the flag, so a flag shared
            // across devices reflects the last such device checked.
            l_ev_timestamp_changed.set(timestamp != last_timestamp);
            if(root_inst.is_scenarios_logging()) {
                l_log_sb.append("MRI").append(and_op ? "[AND]" : "[OR]").append(", ev.timestamp:");
                l_log_sb.append(Long.toString(timestamp)).append(", dev.id:").append(device_id).append(",");
            }
        } else {
            if(root_inst.is_scenarios_logging()) {
                l_log_sb.append("MRI").append(and_op ? "[AND]" : "[OR]").append(", timestamp:");
                l_log_sb.append(Long.toString(timestamp)).append(", devi.id:").append(device_id).append(",");
            }
        }
        // Seed for folding: true for AND and false for OR, so each condition can only clear an AND
        // or set an OR.
        result = and_op;
        for(MeasureConditionItem mci : mcis) {
            // Unsupported conditions are neither folded into the result nor registered by mid.
            if (EConditionType.UNSUPPORTED == mci.get_condition_type()) continue;
            // Subtype goes above bit 24 and the measure type id below it; subtype 2 with type id 5
            // gives 2<<24 | 5 = 33554437.
            obj = measures.get(mci.get_subtype_id() << 24 | mci.get_measure_type().get_id());
            if(null != obj) {
                // put hands back the prior reading; on a first sighting last is set to the current
                // value, so LAST_VALUE gives the current value and VALUE_DELTA gives 0. With an
                // unchanged snapshot, the reading equals the previous one and the delta is also 0.
                Object last = last_values.put(mci, obj);
                if(null == last) last = obj;
                if(EAnalyzeType.VALUE == mci.get_analyze_type()
                   || EAnalyzeType.LAST_VALUE == mci.get_analyze_type()
                   || EAnalyzeType.VALUE_DELTA == mci.get_analyze_type()) {
                    // Counter ports and data packets are checked with the event-or-exec timestamp
                    // and always with the current value, whatever the analyze type among the
                    // three.
                    if(EMeasureType.CNTR_PORT == mci.get_measure_type()) {
                        mci.check_state(timestamp, (boolean)obj);
                    } else if(EMeasureType.DATAPACKET == mci.get_measure_type()) {
                        mci.check_state(timestamp, Utils.parseHexBinary((String)obj));
                    } else {
                        if (root_inst.is_scenarios_logging())
                            l_log_sb.append("MCI, checking by var_type:" + mci.get_measure_type().get_var_type() +",");
                        // The measure's declared var type decides the cast; doubles are narrowed
                        // to float. BOOLEAN and HEXBYTES have no delta case, so under VALUE_DELTA
                        // their condition is not checked and keeps its earlier result.
                        switch (mci.get_measure_type().get_var_type()) {		//Auto-detect used measure datatype
                            case DOUBLE:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        mci.check_state(l_exec_timestamp, ((Double) obj).floatValue());
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, ((Double) last).floatValue());
                                        break;
                                    case VALUE_DELTA:
                                        mci.check_state(l_exec_timestamp, ((Double) obj).floatValue() - ((Double) last).floatValue());
                                        break;
                                }
                                break;
                            case FLOAT:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        mci.check_state(l_exec_timestamp, (float) obj);
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, (float) last);
                                        break;
                                    case VALUE_DELTA:
                                        mci.check_state(l_exec_timestamp, (float) obj - (float) last);
                                        break;
                                }
                                break;
                            case BOOLEAN:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        mci.check_state(l_exec_timestamp, (boolean) obj);
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, (boolean) last);
                                        break;
                                }
                                break;
                            case INTEGER:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        // Integer readings are unboxed and widened before
                                        // subtracting, so the delta cannot wrap: 2147483647 - (-1)
                                        // gives 2147483648.
                                        mci.check_state(l_exec_timestamp, (long) (int) obj);
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, (long) (int) last);
                                        break;
                                    case VALUE_DELTA:
                                        mci.check_state(l_exec_timestamp, (long) (int) obj - (long) (int) last);
                                        break;
                                }
                                break;
                            case LONG:
                            case TIMESTAMP:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        mci.check_state(l_exec_timestamp, (long) obj);
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, (long) last);
                                        break;
                                    case VALUE_DELTA:
                                        mci.check_state(l_exec_timestamp, (long) obj - (long) last);
                                        break;
                                }
                                break;
                            case HEXBYTES:
                                switch (mci.get_analyze_type()) {
                                    case VALUE:
                                        mci.check_state(l_exec_timestamp, Utils.parseHexBinary((String) obj));
                                        break;
                                    case LAST_VALUE:
                                        mci.check_state(l_exec_timestamp, Utils.parseHexBinary((String) last));
                                        break;
                                }
                                break;
                            default:
                                throw new UnsupportedOperationException("Invalid var type:" + mci.get_measure_type().get_var_type().toString() + " for " + mci.get_measure_type().toString());
                        }
                    }
                } else if(EAnalyzeType.TIMELIFE == mci.get_analyze_type()) {
                    // Age of the snapshot, divided by 1000 with truncation: exec 125000 and
                    // snapshot 120000 give 5000 / 1000 = 5. It is only evaluated when a reading
                    // exists under the condition's key.
                    mci.check_state(l_exec_timestamp, (l_exec_timestamp - datashot_timestamp) / 1000);
                } else if(EAnalyzeType.SPEED == mci.get_analyze_type()) {
                    //not implemented
                }
            }
            if(root_inst.is_scenarios_logging()) {
                l_log_sb.append("MCI, ").append(mci.toString()).append(" (COMPARED WITH CURRENT VALUE: '");
                // obj here is this condition's own reading, since it was reassigned from the
                // measures map at the top of the loop.
                l_log_sb.append(null == obj ? "-null-" : obj.toString()).append("'),");
                l_log_sb.append("LAST_VALUE_STR:" + mci.get_last_value_str() + ",");
            }
            // A condition with no reading this time still contributes its previous result.
            if(and_op) result &= mci.get_last_result(); else result |= mci.get_last_result();
            // A later condition with the same mid replaces an earlier one in the map.
            l_mris_by_mid.put(mci.get_mid(), mci);
        }
        // Result and timestamp are stored even when changed is false; the return value says
        // whether fresh data arrived or checking every time applies, not whether the result moved.
        last_result = result;
        last_timestamp = timestamp;
        return changed;
    }

    public long get_exec_timestamp() {
        return last_timestamp;
    }

    public Boolean get_last_result() {
        return last_result;
    }

    public Long get_device_id() {
        return device_id;
    }

    public LinkedList<MeasureConditionItem> get_mcis() {
        return mcis;
    }

    public boolean get_checking_everytime() {
        return checking_everytime;
    }

    /**
     * Only conditions whose recorded timestamp equals l_exec_timestamp are written, so a condition
     * last checked at 5000 is left out of a call made with 6000.
     */
    public wObject get_wobjs(long l_exec_timestamp) throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(ru.p5277.common.wDict.ID, device_id));
        wArray jconditions = new wArray(ru.p5277.common.wDict.CONDITIONS);
        for (MeasureConditionItem mci : mcis) {
            if(mci.get_last_timestamp() == l_exec_timestamp) jconditions.add(mci.get_wobjs());
        }
        result.add(jconditions);
        return result;
    }

    /**
     * checking_everytime and last_values are left as they are; only results, timestamps and the
     * cached datashot are cleared.
     */
    public void reset_trigger() {
        last_result = null;
        last_timestamp = 0;
        last_datashot_timestamp = 0;
        datashot = null;
        if(null != mcis) {
            for (MeasureConditionItem mci : mcis) {
                mci.reset_trigger();
            }
        }
    }

    @Override
    public String toString() {
        return "dev.id:" + device_id + ", mcis size:" + Integer.toString(mcis.size());
    }


}
