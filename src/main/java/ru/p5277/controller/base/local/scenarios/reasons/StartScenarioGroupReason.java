/*
 * A reason that fires on every check. Its generic check_state always returns true, and it keeps no
 * state, so repeated calls all answer true.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class StartScenarioGroupReason extends SRReason
{
  public StartScenarioGroupReason(c5277_instance l_root_inst, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb)
  {
    return true;
  }
}
