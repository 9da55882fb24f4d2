/*
 * Evaluates a scenario condition made of measurement checks. The constructor decodes the parameter
 * into device items and formula items. check_state asks each device item to re-check the supplied
 * measures, re-runs the formulas when something changed or the call did not come from a measures
 * update, and then folds all their last results with AND or OR according to the scenario type. The
 * folded value is kept in last_result, which decides whether a call counts as initialisation, an
 * event, a change or nothing new; reset clears it along with the items' triggers. The other
 * methods expose the same items' devices, serialised state and keyword values.
 */
package ru.p5277.controller.base.local.scenarios.conditions;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.EConditionType;
import ru.p5277.controller.base.enums.EScenarioType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.pp.w5277c.wprot.links.IOSWLink;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

/*
scenario param value (base64 encoded wObject):
- devices[]: device items.
type MEASURES_CONDITION_AND: device and formula results are anded.
type MEASURES_CONDITION_OR: device and formula results are ored.
- formulas[]: formula items
- init: true|false
- event: true|false
*/
public class MeasureCondition extends SRCondition {

    private Scenario scenario;
    /**
     * Their order is the order in which check_state folds results, so the fold stops at the first
     * item that decides it.
     */
    private LinkedList<MeasureReasonDeviceItem> mrdis=new LinkedList<>();
    private LinkedList<MeasureReasonFormulaItem> mrfis=new LinkedList<>();

    /**
     * Decides how items are combined: MEASURES_CONDITION_OR folds with OR, and any other type
     * folds with AND.
     */
    private EScenarioType type;
    /**
     * Null until an evaluation stores a result; on a measures update, null together with init off
     * selects the INIT path.
     */
    private Boolean last_result=null;
    /**
     * When false, the first non-null evaluation on a measures update is stored as the initial
     * state and logged as INIT. When true, that evaluation falls through to the event or ordinary
     * update branches instead.
     */
    private boolean init=false;
    /**
     * When true, an event timestamp change reported by the device items forces an update and flags
     * the call as an event.
     */
    private boolean event=false;

    public MeasureCondition(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param) {
        super(l_root_inst,l_param);
        scenario=l_scenario;
        type=l_param.get_type();
        try {
            // The parameter value is base64 text of a serialised wObject, parsed from an in-memory
            // stream. A failure is printed and leaves whatever was read before it, with no items
            // by default.
            IOSWLink wlink=new IOSWLink(new ByteArrayInputStream(Utils.parseBase64Binary(param.get_value())),null);
            wObject wobjs=wObject.parse(wlink);
            wlink.close();

            if(wobjs.contains(wDict.INIT)) init=wobjs.get(wDict.INIT).getBoolean();

            if(wobjs.contains(wDict.EVENT)) event=wobjs.get(wDict.EVENT).getBoolean();

            if(wobjs.contains(wDict.DEVICES)) {
                for (wObject wdevice: wobjs.get(wDict.DEVICES).getItems()) {
                    // The and flag given to each device item follows the scenario type; for types
                    // other than AND and OR no device items are created.
                    if(EScenarioType.MEASURES_CONDITION_AND==type) {
                        mrdis.add(new MeasureReasonDeviceItem(l_root_inst,l_scenario,wdevice,true));
                    }
                    else if(EScenarioType.MEASURES_CONDITION_OR==type) {
                        mrdis.add(new MeasureReasonDeviceItem(l_root_inst,l_scenario,wdevice,false));
                    }
                }
            }

            if(wobjs.contains(wDict.FORMULAS)) {
                for (wObject wformula: wobjs.get(wDict.FORMULAS).getItems()) {
                    mrfis.add(new MeasureReasonFormulaItem(l_root_inst,wformula));
                }
            }
        }
        catch(Exception ex) { ex.printStackTrace(); }
    }

    /**
     * Accepts every parameter.
     */
    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;
        return valid;
    }

    public boolean check_state(long l_exec_timestamp, HashMap<Long,DeviceMeasures> l_dms,SRReason l_reason, AtomicBoolean l_is_event,Map<Integer,MeasureReasonItem> l_mris_by_mid,StringBuilder l_log_sb) {
        // Starts from the previous result, or false before the first one, so any path below that
        // does not assign result returns the earlier state.
        boolean result=null==last_result?false:last_result;
        try {
            // Set by device items when an event timestamp changed; it only matters when event is
            // enabled.
            AtomicBoolean ev_timestamp_changed = new AtomicBoolean(false);
            boolean changed = false;
            for (MeasureReasonDeviceItem mrdi : mrdis) {
                // Every device item is checked with no short-circuit, because each one updates its
                // own stored result and may set ev_timestamp_changed.
                changed |= mrdi.check_state(l_exec_timestamp, type, l_dms,l_log_sb,ev_timestamp_changed,l_mris_by_mid);
            }
            // Formulas read item values through l_mris_by_mid, so they are recomputed only after a
            // device change or for a reason other than a measures update.
            if(changed || !(l_reason instanceof MeasuresUpdateReason)) {
                for(MeasureReasonFormulaItem mrfi: mrfis) {
                    mrfi.check_state(l_mris_by_mid,l_log_sb);
                }
            }
            // Fold seed: false for OR, true for AND. With no item that has a result, the seed
            // remains and null_only stays true.
            boolean local_result = EScenarioType.MEASURES_CONDITION_OR != type;
            boolean null_only = true;
            for (MeasureReasonDeviceItem mrdi : mrdis) {
                if (EScenarioType.MEASURES_CONDITION_OR == type) {
                    // OR skips items with no result yet and stops at the first true one; e.g.
                    // results [null, false, true] give false, then true, and the loop stops.
                    if (null == mrdi.get_last_result()) continue;
                    null_only = false;
                    local_result |= mrdi.get_last_result();
                    if (!local_result) continue;
                } else {
                    // In AND mode an item without a result marks the fold as null-only and stops
                    // it; the first false item also stops it.
                    if (null == mrdi.get_last_result()) {
                        null_only = true;
                    } else {
                        null_only = false;
                        local_result &= mrdi.get_last_result();
                        if (local_result) continue;
                    }
                }
                break;
            }
            // Formula items continue the same fold from the device outcome; NOP and UNSUPPORTED
            // formulas take no part.
            for(MeasureReasonFormulaItem mrfi: mrfis) {
                if (EConditionType.NOP == mrfi.get_condition_type()
                ||  EConditionType.UNSUPPORTED == mrfi.get_condition_type()) continue;
                if (EScenarioType.MEASURES_CONDITION_OR == type) {
                    if (null == mrfi.get_last_result()) continue;
                    null_only = false;
                    local_result |= mrfi.get_last_result();
                    if (!local_result) continue;
                }
                else {
                    if (null == mrfi.get_last_result()) {
                        null_only = true;
                    } else {
                        null_only = false;
                        local_result &= mrfi.get_last_result();
                        if (local_result) continue;
                    }
                }
                break;
            }
            if (!(l_reason instanceof MeasuresUpdateReason)) {
                // For any other reason the result is always stored, and a fold that ended on items
                // without results counts as false.
                last_result=local_result && !null_only;
                result = last_result;
                if(root_inst.is_scenarios_logging()) {
                    l_log_sb.append("MR, result:").append(result).append(" by " + l_reason.getClass().getSimpleName()); root_inst.log(l_log_sb);
                }
            } else {
                // On a measures update, a null-only fold changes nothing and the earlier result is
                // returned.
                if (!null_only) {
                    if (null == last_result && !init) {
                        // INIT path: the first result with init off is stored whether or not
                        // anything changed.
                        last_result=local_result;
                        result = local_result;
                        l_log_sb.append("MR, result:").append(local_result).append(" by INIT.");
                        if(root_inst.is_scenarios_logging()) root_inst.log(l_log_sb);
                    } else if (!changed && (!event || !ev_timestamp_changed.get()) && null != l_reason && null != last_result && local_result == last_result) {
                        // no logs if no changes
                    } else if (event && ev_timestamp_changed.get()) {
                        // An event timestamp change stores the new result even when it equals the
                        // old one, and reports the event to the caller through l_is_event.
                        last_result=local_result;
                        result = local_result;
                        l_is_event.set(true);
                        if(root_inst.is_scenarios_logging()) {
                            l_log_sb.append("MR, result:").append(result).append(", by event."); root_inst.log(l_log_sb);
                        }
                    } else if(null!=last_result && !changed) {
                        // no logs if no changes
                    }
                    else {
                        // Reached when the items reported a change, or when init is set and
                        // nothing is stored yet.
                        last_result=local_result;
                        result = local_result;
                        if(root_inst.is_scenarios_logging()) {
                            l_log_sb.append("MR, result:").append(result); root_inst.log(l_log_sb);
                        }
                    }
                }
            }
        }
        catch(Exception ex) {
            // Errors are logged and the previous result is returned.
            root_inst.log(ELogType.ERR,ex);
        }
        return result;
    }

    @Override
    public boolean check_state(long l_timestamp, StringBuilder l_log_sb) {
        // This condition needs the measures map and the reason, so callers must use the longer
        // overload.
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public wObject get_wobjs(long l_exec_timestamp) throws Exception {
        wObject result = super.get_wobjs(l_exec_timestamp);
        wArray jdevices = new wArray(wDict.DEVICES);
        for (MeasureReasonDeviceItem mri : mrdis) {
            // Only device items evaluated at this exec timestamp are added, so the output lists
            // the devices that took part in that run.
            if(mri.get_exec_timestamp()==l_exec_timestamp) {
                jdevices.add(mri.get_wobjs(l_exec_timestamp));
            }
        }
        result.add(jdevices);
        return result;
    }

    public HashSet<Device> get_devices() {
        HashSet<Device> result=new HashSet<>();
        for(MeasureReasonDeviceItem mrdi: mrdis) {
            // Items without a device id, or whose id the project does not resolve, are left out.
            Device device = null==mrdi.get_device_id()?null:root_inst.get_config().get_project().get_device(mrdi.get_device_id());
            if(null!=device) result.add(device);
        }
        return result;
    }

    public boolean get_checking_everytime() {
        boolean result=false;
        // True when any device item asks to be checked every time.
        for(MeasureReasonDeviceItem mrdi: mrdis) result|=mrdi.get_checking_everytime();
        return result;
    }

    public EScenarioType get_type() {
        return type;
    }

    public String text_update(c5277_instance l_root_inst,String l_raw_value, Map<String,String> l_keywords) {
        String result=l_raw_value;
        for(MeasureReasonDeviceItem mrdi: mrdis) {
            if(null!=mrdi.get_device_id()) {
                for(MeasureConditionItem mci: mrdi.get_mcis()) {
                    // Keys are ID followed by the hex form of the mid; a later item with the same
                    // mid overwrites an earlier one.
                    l_keywords.put(wDict.ID+Utils.Byte2Hex(mci.get_mid()),mci.get_last_value_str());
                }
            }
        }
        for(MeasureReasonFormulaItem mrfi: mrfis) {
            l_keywords.put(wDict.ID+Utils.Byte2Hex(mrfi.get_mid()),mrfi.get_last_value_str());
        }
        LinkedList<String> keys=new LinkedList<>(l_keywords.keySet());
        // Keys starting with MID sort before keys starting with ID, and other pairs compare as
        // plain strings.
        Collections.sort(keys,new Comparator<String>() {
            @Override
            public int compare(String l_item1, String l_item2) {
                if(l_item1.startsWith(wDict.MID.name()) && l_item2.startsWith(wDict.ID.name())) return -1;
                if(l_item1.startsWith(wDict.ID.name()) && l_item2.startsWith(wDict.MID.name())) return 1;
                return l_item1.compareTo(l_item2);
            }
        });
        return result;
    }


    @Override
    public void reset() {
        // Clearing last_result makes the next measures update take the INIT or first-result path.
        last_result = null;
        if (null != mrdis) for (MeasureReasonDeviceItem mrdi : mrdis) mrdi.reset_trigger();
        if(null!=mrfis) for(MeasureReasonFormulaItem mrfi: mrfis) mrfi.reset_trigger();
    }
}
