/*
 * Reports changes in the controller's own connection. Once the offline time passes a threshold in
 * minutes it can fire for going offline, and after that it can fire for coming back online. The
 * parameter "flags, minutes" chooses which of the two fire, using the letters O and F. check_state
 * returns a Boolean only when the result differs from the previous call, and null otherwise.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EState;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

public class ControllerReason extends SRReason
{
  public static final String ONLINE_SIGN = "O";
  public static final String OFFLINE_SIGN = "F";

  private boolean online_check = false;
  private boolean offline_check = false;

  /**
   * Minutes. It is compared against get_offline_time divided by 60000 with integer division.
   */
  private int offline_threshold;
  private boolean offline_detected = false;
  private Boolean last_result = null;


////////////////////////////////////////////////////////////////////////////////
  public ControllerReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
    try
    {
      root_inst.log("### param:" + param.get_value());
      String tmp[] = param.get_value().split(",");

      online_check = tmp[0].contains(ONLINE_SIGN);
      offline_check = tmp[0].contains(OFFLINE_SIGN);
      offline_threshold = Integer.parseInt(tmp[1].trim());
    }
    catch(Exception ex){ex.printStackTrace();}
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb)
  {
    boolean result = false;

    try
    {
      // Example: with a threshold of 5, at least 6 whole minutes offline are needed (360000 ms
      // gives 6 > 5). offline_detected latches, so this fires once per outage.
      if(!offline_detected && offline_threshold < (int)(root_inst.get_communicator().get_offline_time() / 60000))
      {
          offline_detected = true;
          if(offline_check) result = true;
      }

      // Coming back online fires only after an outage was detected, and it clears the latch so the
      // next outage can be detected.
      if(online_check && offline_detected && EState.ONLINE == root_inst.get_communicator().get_state())
      {
        offline_detected = false;
        result = true;
      }
    }
    catch(Exception ex){root_inst.log(ELogType.ERR, ex);}

    // The very first false is stored but reported as null.
    if(null == last_result && !result)
    {
      last_result = result;
      return null;
    }

    // An unchanged result returns null and a change returns the new value. Example: calls that
    // compute false, true, false, false return null, true, false, null.
    if(null != last_result && result == last_result) return null;
    last_result = result;
    return result;
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public void reset()
  {
    // last_result becomes false rather than null, so after a reset a false is dropped by the
    // equality check instead of the first-call branch.
    offline_detected = false;
    last_result = false;
  }
}
