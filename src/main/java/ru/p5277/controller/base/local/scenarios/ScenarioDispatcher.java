/*
 * Runs scenario automation on its own thread. Each pass starts when force() wakes it or after at
 * most PERIOD ms, and walks every enabled scenario of every active group in an enabled location to
 * decide whether to execute it. For each scenario, a pass snapshots device measures for its
 * measure conditions and picks a reason from its REASON rules. That result is then filtered
 * through PERIOD rules, blocker factors, measure conditions and the first common trigger, after
 * which INFORM rules run and, on a positive result, CONTROL rules. Other threads feed the loop
 * through add_command(s), execute and add_groups, which fill shared maps and sets under their own
 * locks and then call force(). A group's start or stop request becomes STARTED or STOPPED at the
 * end of the pass that handled it.
 */
package ru.p5277.controller.base.local.scenarios;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.scenarios.SCMeasures;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.Config;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.enums.EScenarioGroup;
import ru.p5277.controller.base.enums.EScenarioGroupState;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureCondition;
import ru.p5277.controller.base.local.scenarios.conditions.MeasureReasonItem;
import ru.p5277.controller.base.local.scenarios.conditions.SRCondition;
import ru.p5277.controller.base.local.scenarios.controls.DevicesControl;
import ru.p5277.controller.base.local.scenarios.controls.SRControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosExecControl;
import ru.p5277.controller.base.local.scenarios.controls.ScenariosStopControl;
import ru.p5277.controller.base.local.scenarios.factors.BlockerFactor;
import ru.p5277.controller.base.local.scenarios.informs.SRInform;
import ru.p5277.controller.base.local.scenarios.informs.ScriptInform;
import ru.p5277.controller.base.local.scenarios.periods.SRPeriod;
import ru.p5277.controller.base.local.scenarios.reasons.ButtonReason;
import ru.p5277.controller.base.local.scenarios.reasons.EventReason;
import ru.p5277.controller.base.local.scenarios.reasons.IntExecReason;
import ru.p5277.controller.base.local.scenarios.reasons.MeasuresUpdateReason;
import ru.p5277.controller.base.local.scenarios.reasons.SRReason;
import ru.p5277.controller.base.local.scenarios.reasons.StartScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.reasons.StopScenarioGroupReason;
import ru.p5277.controller.base.local.scenarios.triggers.CommonTrigger;

public class ScenarioDispatcher
        extends Thread
{
    /**
     * Longest time the loop sleeps between passes when nobody calls force().
     */
    private static final long PERIOD = 500; //ms

    private final c5277_instance root_inst;
    /**
     * Latest command per device id and channel number; a newer command for the same pair replaces
     * the older one. Button and event reasons check their state against this map.
     */
    private HashMap<Long, Map<Integer, Command>> commands = new HashMap<>();
    /**
     * Volatile so that shutdown() called from another thread is seen by the loop without a lock.
     */
    private volatile boolean enabled = true;
    private boolean informed = false;
    /**
     * Monitor the loop sleeps on; force() notifies it to cut the wait short.
     */
    private final Object mutex = new Object();
    /**
     * Scenarios queued for an unconditional run, from execute() or from exec controls; the loop
     * removes a scenario when it reaches it, so a scenario queued twice before then still runs
     * once.
     */
    private final Set<Scenario> for_execute = Collections.synchronizedSet(new HashSet<Scenario>());

    /**
     * Groups waiting to be started or stopped; both sets are guarded by the start_groups lock,
     * taken in add_groups and when the loop drains them.
     */
    private final HashSet<ScenarioGroup> start_groups = new HashSet<>();
    private final HashSet<ScenarioGroup> stop_groups = new HashSet<>();

    public ScenarioDispatcher(c5277_instance l_root_inst)
    {
        setName("ScenarioDispatcher");

        root_inst = l_root_inst;
    }

    @Override
    public void run() {
        while (enabled) {
            try {
                // A force() call that arrives while a pass is running finds no waiter and has no
                // effect, but the queued work is still handled by the next pass at most PERIOD ms
                // later.
                synchronized (mutex) {
                    mutex.wait(PERIOD);
                }

                // Rechecked after waking so that a shutdown during the wait skips the pass.
                if (!enabled) {
                    break;
                }

                // One calendar for the whole pass, built from the instance clock, is given to
                // period rules, generic reasons and device controls, so they all judge the same
                // moment.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(root_inst.get_current_time());

                boolean need_inform = false;
                Config config = root_inst.get_config();

                Project project = config.get_project();
                // Without a project no location can be resolved, so the whole pass is skipped.
                if (null == project) {
                    continue;
                }

                ScenariosBlock scenarios_block = config.get_scenarios_block();
                LinkedList<ScenarioGroup> scenario_groups = new LinkedList<>();
                // Requested groups are marked and queued ahead of the block's own groups; the
                // state is set on the group object, so a group present in both sets ends this step
                // as START_REQUEST.
                synchronized (start_groups) {
                    for (ScenarioGroup group: stop_groups) {
                        group.set_state(EScenarioGroupState.STOP_REQUEST);
                        scenario_groups.add(group);
                    }
                    stop_groups.clear();

                    for (ScenarioGroup group: start_groups) {
                        group.set_state(EScenarioGroupState.START_REQUEST);
                        scenario_groups.add(group);
                    }
                    start_groups.clear();

                    scenario_groups.addAll(scenarios_block.get_scenario_groups().values());
                }

                for (ScenarioGroup scenario_group : scenario_groups) {
                    // Disabled groups and groups already STOPPED are skipped; a group whose stop
                    // was just requested is still visited as STOP_REQUEST.
                    if (!scenario_group.is_disabled() && (EScenarioGroupState.STOPPED != scenario_group.get_state())) {
                        Location location = project.get_locations().get(scenario_group.get_location_id());
                        if (null != location) {
                            if (!location.is_disabled()) {
                                // Iterates a copy of the group's scenarios, so changes to the
                                // group's map during the pass do not affect this iteration.
                                LinkedList<Scenario> scenarios = new LinkedList<>(scenario_group.get_scenarios().values());
                                for (Scenario scenario : scenarios) {
                                    if (scenario.is_disabled()) {
                                        continue;
                                    }

                                    if (root_inst.is_scenarios_logging()) {
                                        if (ELogLevel.PANIC == root_inst.get_log().get_level()) {
                                            root_inst.log("ScenarioDispatcher checking " + scenario.toString());
                                        }
                                    }

                                    // Stays true only if every device of every measure condition
                                    // is enabled and not being inquired; with no measure
                                    // conditions it stays true and an empty map is stored.
                                    boolean datashots_updated = true;
                                    boolean measure_condition_use_time_comparing = false;
                                    HashMap<Long, DeviceMeasures> new_dms = new HashMap<>();

                                    LinkedList<SRCondition> conditions = new LinkedList<>();
                                    for (ScenarioRule condition : scenario.get_rules_by_group(EScenarioGroup.CONDITION)) {
                                        if (condition instanceof MeasureCondition) {
                                            MeasureCondition measure_condition = (MeasureCondition) condition;
                                            conditions.add(measure_condition);

                                            // Any condition checking every time makes a
                                            // MeasuresUpdateReason fire on every pass instead of
                                            // only after a fresh snapshot.
                                            measure_condition_use_time_comparing |= measure_condition.get_checking_everytime();

                                            for (Device device : measure_condition.get_devices()) {
                                                if ((!device.is_inquiring()) && (device.get_enabled())) {
                                                    if (root_inst.is_scenarios_logging()) {
                                                        if (ELogLevel.PANIC == root_inst.get_log().get_level()) {
                                                            root_inst.log("ScenarioDispatcher, datashot updated for " + device.toString());
                                                        }
                                                    }

                                                    Datashot tmp = device.get_datashot();
                                                    // Snapshot of the device's last data timestamp and
                                                    // full measures, keyed by device id.
                                                    new_dms.put(device.get_id(), new DeviceMeasures(device.get_id(), device.get_uid(), tmp.get_last_data_timestamp(), tmp.get_full_measures()));
                                                } else {
                                                    datashots_updated = false;
                                                }
                                            }
                                        }
                                    }

                                    if (datashots_updated) {
                                        // Stored only when every device gave a snapshot, so a
                                        // partial map from this pass is never passed to
                                        // update_dms.
                                        scenario.update_dms(new_dms);
                                    }

                                    // One timestamp is passed to every reason, condition, trigger
                                    // and inform of this scenario.
                                    long exec_timestamp = root_inst.get_current_time();
                                    try {
                                        Map<Integer, MeasureReasonItem> mris_by_mid = new HashMap<>();
                                        SRReason reason = null;
                                        // Three-valued: null means a reason fired without voting,
                                        // as a MeasuresUpdateReason does, while true and false are
                                        // explicit votes. Later reasons overwrite earlier votes,
                                        // and reason keeps the last one that fired.
                                        Boolean need_execute = null;

                                        // A queued run skips reason rules, periods, blockers and
                                        // conditions; only the trigger below can still change its
                                        // result.
                                        if (for_execute.remove(scenario)) {
                                            reason = new IntExecReason(root_inst, null);
                                            need_execute = true;

                                            if (root_inst.is_scenarios_logging()) {
                                                root_inst.log("^^^Int exec reason");
                                            }
                                        } else {
                                            for (ScenarioRule _reason : scenario.get_rules_by_group(EScenarioGroup.REASON)) {
                                                // A start-group reason votes false on every pass
                                                // except one where the group is in START_REQUEST;
                                                // the stop-group branch below works the same way
                                                // with STOP_REQUEST.
                                                if (_reason instanceof StartScenarioGroupReason) {
                                                    need_execute = false;
                                                    if (EScenarioGroupState.START_REQUEST == scenario_group.get_state()) {
                                                        reason = (SRReason) _reason;
                                                        need_execute = true;

                                                        if (root_inst.is_scenarios_logging()) {
                                                            root_inst.log("ScenarioDispatcher, start group reason:" + _reason.toString());
                                                        }
                                                    }
                                                } else if (_reason instanceof StopScenarioGroupReason) {
                                                    need_execute = false;
                                                    if (EScenarioGroupState.STOP_REQUEST == scenario_group.get_state()) {
                                                        reason = (SRReason) _reason;
                                                        need_execute = true;

                                                        if (root_inst.is_scenarios_logging()) {
                                                            root_inst.log("ScenarioDispatcher, stop group reason:" + _reason.toString());
                                                        }
                                                    }
                                                } else if (_reason instanceof MeasuresUpdateReason) {
                                                    // Fires on every pass when time comparing is on,
                                                    // otherwise only when this pass stored a fresh
                                                    // snapshot and check_state accepts it; in both cases
                                                    // the vote in need_execute is left unchanged.
                                                    if (measure_condition_use_time_comparing) {
                                                        reason = (SRReason) _reason;

                                                        if (root_inst.is_scenarios_logging()) {
                                                            if (ELogLevel.PANIC == root_inst.get_log().get_level()) {
                                                                root_inst.log("ScenarioDispatcher, measures update reason, by time comparing");
                                                            }
                                                        }
                                                    } else if (datashots_updated) {
                                                        if (null != scenario.get_dms()) {
                                                            if (((MeasuresUpdateReason) _reason).check_state(exec_timestamp, scenario.get_dms())) {
                                                                reason = (SRReason) _reason;

                                                                if (root_inst.is_scenarios_logging()) {
                                                                    if (ELogLevel.PANIC == root_inst.get_log().get_level()) {
                                                                        root_inst.log("ScenarioDispatcher, measures update reason, check_state:true");
                                                                    }
                                                                }
                                                            } else {
                                                                if (root_inst.is_scenarios_logging()) {
                                                                    if (ELogLevel.PANIC == root_inst.get_log().get_level()) {
                                                                        root_inst.log("ScenarioDispatcher, measures update reason, check_state:false");
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else if (_reason instanceof ButtonReason) {
                                                    // Button and event reasons vote with the result of
                                                    // checking the pending commands map.
                                                    need_execute = false;
                                                    need_execute = ((ButtonReason) _reason).check_state(exec_timestamp, commands);

                                                    if (need_execute) {
                                                        reason = (SRReason) _reason;

                                                        if (root_inst.is_scenarios_logging()) {
                                                            root_inst.log("ScenarioDispatcher, button reason:" + _reason.toString());
                                                        }
                                                    }
                                                } else if (_reason instanceof EventReason) {
                                                    need_execute = ((EventReason) _reason).check_state(exec_timestamp, commands);

                                                    if (need_execute) {
                                                        reason = (SRReason) _reason;

                                                        if (root_inst.is_scenarios_logging()) {
                                                            root_inst.log("ScenarioDispatcher, event reason:" + _reason.toString());
                                                        }
                                                    }
                                                } else {
                                                    // Any other reason votes false unless check_state
                                                    // returns true; a null result also leaves the vote
                                                    // false. The log builder is filled only when
                                                    // scenario logging is on.
                                                    need_execute = false;

                                                    StringBuilder log_sb = new StringBuilder();

                                                    if (root_inst.is_scenarios_logging()) {
                                                        log_sb.append("\r\nScenario:'" + scenario.toString()+ "',check other,");
                                                    }

                                                    Boolean local_result = ((SRReason) _reason).check_state(exec_timestamp, calendar, log_sb);
                                                    if (null!=local_result) {
                                                        if (local_result) {
                                                            reason = (SRReason) _reason;
                                                            need_execute = true;
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Periods and blockers apply to any fired reason except a
                                        // queued run; a missing vote counts as true for this
                                        // check.
                                        if ((null != reason) && (!(reason instanceof IntExecReason))) {
                                            boolean _need_execute = (null == need_execute) ? true : need_execute;

                                            for (ScenarioRule period : scenario.get_rules_by_group(EScenarioGroup.PERIOD)) {
                                                // Every period is checked, and the AND keeps false
                                                // once one refuses.
                                                _need_execute &= ((SRPeriod) period).is_allowed(calendar);
                                            }

                                            if (_need_execute) {
                                                // Blocker factors are consulted only when all
                                                // periods allow; other EXTERNAL_FACTORS rules are
                                                // ignored.
                                                for (ScenarioRule external_factor : scenario.get_rules_by_group(EScenarioGroup.EXTERNAL_FACTORS)) {
                                                    if (external_factor instanceof BlockerFactor) {
                                                        _need_execute &= ((BlockerFactor) external_factor).is_allowed();
                                                    }
                                                }
                                            }

                                            // Copies the result back except when there was no vote
                                            // and periods and blockers allowed, so a lone
                                            // MeasuresUpdateReason keeps null; e.g. null with a
                                            // refusing period becomes false, and true with
                                            // allowing periods stays true.
                                            if ((null != need_execute) || ((null == need_execute) && (!_need_execute))) {
                                                need_execute = _need_execute;
                                            }
                                        }

                                        AtomicBoolean is_event = new AtomicBoolean(false);
                                        // Conditions are evaluated only after a non-queued reason
                                        // fired and no vote is false.
                                        if ((null != reason) && (!(reason instanceof IntExecReason))) {
                                            if ((null == need_execute) || (need_execute)) {
                                                if (!conditions.isEmpty()) {
                                                    // Starts from true and ANDs in each condition with
                                                    // the non-short-circuit &, so every condition still
                                                    // runs its check and can fill is_event and
                                                    // mris_by_mid after another has failed. With no
                                                    // stored snapshot a measure condition makes the
                                                    // result false.
                                                    need_execute = true;

                                                    for (SRCondition condition : conditions) {
                                                        StringBuilder log_sb = new StringBuilder();

                                                        if (root_inst.is_scenarios_logging()) {
                                                            log_sb.append("\r\nScenario:'" + scenario.toString()+ "',MR:");
                                                        }

                                                        if (condition instanceof MeasureCondition) {
                                                            if (null != scenario.get_dms()) {
                                                                MeasureCondition measure_condition = (MeasureCondition) condition;
                                                                need_execute = need_execute & measure_condition.check_state(exec_timestamp, scenario.get_dms(), reason, is_event, mris_by_mid, log_sb);
                                                            } else need_execute = false;
                                                        } else {
                                                            need_execute = need_execute & condition.check_state(exec_timestamp, log_sb);
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        // Only the first CommonTrigger of the TRIGGER group is
                                        // applied, because the loop breaks after it, and other
                                        // trigger types are skipped. It also runs when no reason
                                        // fired, receiving the possibly null result.
                                        for (ScenarioRule trigger : scenario.get_rules_by_group(EScenarioGroup.TRIGGER)) {
                                            if (!(trigger instanceof CommonTrigger)) {
                                                continue;
                                            }
                                            // When a condition reported an event and the scenario
                                            // is about to execute, the trigger is reset before it
                                            // decides.
                                            if ((null != need_execute) && (need_execute) && is_event.get()) {
                                                trigger.reset();

                                                if (root_inst.is_scenarios_logging()) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("Scenario '");
                                                    sb.append(scenario.get_name());
                                                    sb.append("'");
                                                    sb.append(" trigger:'").append(trigger).append("' reset");
                                                    root_inst.log(ELogType.INF, sb.toString());
                                                }
                                            }

                                            // The trigger's answer replaces the result; if it is
                                            // null, the informs and controls below are skipped.
                                            need_execute = ((CommonTrigger) trigger).is_allowed(exec_timestamp, need_execute);

                                            if (root_inst.is_scenarios_logging() && (null != need_execute)) {
                                                StringBuilder sb = new StringBuilder();
                                                sb.append("Scenario '");
                                                sb.append(scenario.get_name());
                                                sb.append("'");
                                                sb.append(" trigger:'").append(trigger);
                                                sb.append("', result:").append(need_execute);
                                                root_inst.log(ELogType.INF, sb.toString());
                                            }
                                            break;
                                        }

                                        // Informs run for a decided result of either value, so
                                        // they can report an execution and also its absence.
                                        if (null != need_execute) {
                                            for (ScenarioRule inform : scenario.get_rules_by_group(EScenarioGroup.INFORM)) {
                                                if (inform instanceof ScriptInform) {
                                                    Map<Long, SCMeasures> _measures = new HashMap<>();
                                                    for (DeviceMeasures dms : (null == scenario.get_dms()) ? Collections.<DeviceMeasures>emptyList() : scenario.get_dms().values()) {
                                                        Map<EMeasureType, Map<Integer, SCMeasures.Measure>> tmp = new HashMap<>();
                                                        for (Integer measure_type_id : dms.get_measures().keySet()) {
                                                            // The low 24 bits of a measure id give the measure
                                                            // type and the bits above give the inner map key;
                                                            // e.g. 0x02000005 gives type id 5 and key 2. Ids
                                                            // whose low bits match no EMeasureType are dropped.
                                                            EMeasureType ems = EMeasureType.fromInt(measure_type_id & 0x00FFFFFF);
                                                            if (null!=ems) {
                                                                Map<Integer, SCMeasures.Measure> tmp2 = tmp.get(ems);

                                                                if (null == tmp2) {
                                                                    tmp2 = new HashMap<>();
                                                                    tmp.put(ems, tmp2);
                                                                }

                                                                HashMap<Long, DeviceMeasures> _old_dms = scenario.get_old_dms();
                                                                DeviceMeasures old_dms = (null == _old_dms) ? null : _old_dms.get(dms.get_id());
                                                                // Each entry pairs the value from the previous
                                                                // snapshot, or null when there is none, with the
                                                                // current value for the same id.
                                                                tmp2.put(measure_type_id >> 24, new SCMeasures.Measure((null == old_dms) ? null : old_dms.get_measures().get(measure_type_id), dms.get_measures().get(measure_type_id)));
                                                            }
                                                        }

                                                        _measures.put(dms.get_id(), new SCMeasures(dms.get_id(), dms.get_timestamp(), tmp));
                                                    }

                                                    // Script informs run on both outcomes and receive
                                                    // the outcome; other informs call inform on true and
                                                    // inform_stop on false.
                                                    need_inform |= ((ScriptInform) inform).exec(location, scenario, exec_timestamp, _measures, need_execute);
                                                } else {
                                                    if (need_execute)
                                                        need_inform |= ((SRInform) inform).inform(location, scenario, exec_timestamp, mris_by_mid);
                                                    else
                                                        ((SRInform) inform).inform_stop(scenario);
                                                }
                                            }

                                            if (need_execute) {
                                                // Controls run in rule order, each building its own
                                                // log line.
                                                for (ScenarioRule control : scenario.get_rules_by_group(EScenarioGroup.CONTROL)) {
                                                    StringBuilder sb = new StringBuilder();
                                                    sb.append("Scenario '");
                                                    sb.append(scenario.get_name());
                                                    sb.append("'");

                                                    // Stop controls act on scenarios of this same group.
                                                    if (control instanceof ScenariosStopControl) {
                                                        sb.append(" stop scenarios: ");
                                                        ((ScenariosStopControl) control).order(root_inst, scenario_group.get_scenarios(), sb);
                                                        sb.append(".");
                                                        root_inst.log(sb.toString());
                                                    } else if (control instanceof ScenariosExecControl) {
                                                        sb.append(" exec scenarios: ");
                                                        // Returned scenarios are queued and run
                                                        // unconditionally when the loop next reaches them:
                                                        // later in this pass if they follow this scenario in
                                                        // the group, otherwise on the next pass.
                                                        for_execute.addAll(((ScenariosExecControl) control).order(root_inst, scenario_group.get_scenarios(), sb));
                                                        sb.append(".");
                                                        root_inst.log(sb.toString());
                                                    } else if (control instanceof DevicesControl) {
                                                        sb.append(" exec commands: ");
                                                        // Device and generic controls are logged only when
                                                        // order returns true.
                                                        if (((DevicesControl) control).order(root_inst, calendar, sb)) {
                                                            sb.append(".");
                                                            root_inst.log(sb.toString());
                                                        }
                                                    } else {
                                                        sb.append(" exec ");
                                                        if (((SRControl) control).order(root_inst, calendar, sb)) {
                                                            sb.append(".");
                                                            root_inst.log(sb.toString());
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    catch (Exception ex) {
                                        // A failing scenario is logged and the loop moves on to
                                        // the next one, so one bad rule does not stop its group.
                                        root_inst.log(ELogType.ERR, ex);
                                    }
                                }

                                // Settled only after every scenario of the group has seen the
                                // request.
                                if (EScenarioGroupState.START_REQUEST == scenario_group.get_state()) {
                                    scenario_group.set_state(EScenarioGroupState.STARTED);
                                }

                                if (EScenarioGroupState.STOP_REQUEST == scenario_group.get_state()) {
                                    scenario_group.set_state(EScenarioGroupState.STOPPED);
                                }
                            }
                        }
                    }

                    // need_inform is not reset per group, so once any inform asks for it the
                    // communicator is forced after this group and each following group of the
                    // pass.
                    if (need_inform) {
                        root_inst.get_communicator().force();
                    }
                }
            }
            catch (Exception ex) {
                // Errors outside the per-scenario block end the current pass but not the thread.
                root_inst.log(ELogType.ERR, ex);
            }
        }
    }

    /**
     * Later commands in the list replace earlier ones for the same device and channel. The loop is
     * woken so button and event reasons can see the commands without waiting out PERIOD.
     */
    public void add_commands(LinkedList<Command> l_commands) {
        synchronized (commands) {
            for (Command command: l_commands) {
                Map<Integer, Command> tmp = commands.get(command.get_device_id());
                if (null == tmp) {
                    tmp = new HashMap<>();
                    commands.put(command.get_device_id(), tmp);
                }
                tmp.put(command.get_channel_num(), command);
            }
            force();
        }
    }

    /**
     * Single-command form of add_commands, with the same replacement rule.
     */
    public void add_command(Command l_command) {
        synchronized (commands) {
            Map<Integer, Command> tmp = commands.get(l_command.get_device_id());
            if (null == tmp) {
                tmp = new HashMap<>();
                commands.put(l_command.get_device_id(), tmp);
            }
            tmp.put(l_command.get_channel_num(), l_command);
            force();
        }
    }

    /**
     * Queues a scenario for an unconditional run the next time the loop reaches it.
     */
    public void execute(Scenario l_scenario) {
        for_execute.add(l_scenario);
        force();
    }

    /**
     * Either group may be null. Groups stay pending until the loop drains them at the start of a
     * pass, and being sets, they keep a group added again before then only once.
     */
    public void add_groups(ScenarioGroup l_start_group, ScenarioGroup l_stop_group) {
        synchronized (start_groups) {
            if (null != l_stop_group) {
                stop_groups.add(l_stop_group);
            }

            if (null != l_start_group) {
                start_groups.add(l_start_group);
            }
            force();
        }
    }

    /**
     * Wakes the loop only if it is waiting; otherwise the call has no effect and the next pass
     * follows the usual wait.
     */
    public void force() {
        synchronized (mutex) {
            mutex.notify();
        }
    }

    /**
     * Only clears the flag without notifying: if a pass is running the thread exits when it ends,
     * and if it is waiting it exits within PERIOD ms, or sooner after a force() call.
     */
    public void shutdown() {
        enabled = false;
    }
}
