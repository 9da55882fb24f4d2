/*
 * Base for scenario trigger rules. get picks the subclass that matches the parameter's type and
 * passes the scenario only to the kinds that take it. It returns null for PHRASE_REASON and for
 * unknown types. Subclasses answer check_state with true to fire, with false, or with null when
 * they have nothing to report, as ControllerReason and DeviceStateReason do. get_json serialises
 * only the parameter id.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public abstract class SRReason extends ScenarioRule
{
  /**
   * Minute counts: a day is 1440 and an hour is 60.
   */
  protected static final int DAY = 24 * 60;
  protected static final int HOUR = 60;

  /**
   * Shared with subclasses; RandomReason declares its own field of the same name, which hides this
   * one.
   */
  protected int last_exec = -1;
  protected boolean state_changed = false;

  public SRReason(c5277_instance l_root_inst, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
  }

  public static SRReason get(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_sp)
  {
    switch(l_sp.get_type())
    {
      case INT_EXEC_REASON:
        return new IntExecReason(l_root_inst, l_sp);
      case START_SCENARIO_GROUP:
        return new StartScenarioGroupReason(l_root_inst, l_sp);
      case STOP_SCENARIO_GROUP:
        return new StopScenarioGroupReason(l_root_inst, l_sp);
      case TIME_REASON:
        return new TimeReason(l_root_inst, l_sp);
      case MEASURES_UPDATE_REASON:
        return new MeasuresUpdateReason(l_root_inst, l_sp);
      case BUTTON_REASON:
        return new ButtonReason(l_root_inst, l_scenario, l_sp);
      case RANDOM_REASON:
        return new RandomReason(l_root_inst, l_sp);
      case DEVICE_REASON:
        return new DeviceStateReason(l_root_inst, l_scenario, l_sp);
      case EVENT_REASON:
        return new EventReason(l_root_inst, l_scenario, l_sp);
      case CONTROLLER_REASON:
        return new ControllerReason(l_root_inst, l_scenario, l_sp);
      case PHRASE_REASON:
        return null;
      default:
        // Unknown types are logged with the parameter and the scenario and then yield null, as
        // PHRASE_REASON does without logging.
        l_root_inst.log("Unsupported reason type:" + l_sp.toString() + ", scenario:" + l_scenario.toString());
        return null;
    }
  }

////////////////////////////////////////////////////////////////////////////////
  public abstract Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb);

////////////////////////////////////////////////////////////////////////////////
  public wObject get_json(long l_exec_timestamp) throws Exception
  {
    wObject result = new wObject();
    result.add(new wNumber(wDict.ID, param.get_id()));
    return result;
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public String toString()
  {
    // Delegates to the parameter, so a reason prints and logs as its parameter.
    return param.toString();
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public void reset()
  {
  }
}
