/*
 * Base for time-window rules that gate a scenario. get picks the subclass that matches the
 * parameter's type, and each subclass answers is_allowed for a given moment.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SRPeriod extends ScenarioRule
{
  public SRPeriod(c5277_instance l_root_inst, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
  }

  /**
   * For ALWAYS_PERIOD it returns null instead of an object, so a null result stands for a period
   * with no limit. Any type not listed throws UnsupportedOperationException. The ParseException
   * comes from SimplePeriod's date parsing.
   */
  public static SRPeriod get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException
  {
    switch(l_sp.get_type())
    {
      case ALWAYS_PERIOD:
        return null;
      case AT_TIME_PERIOD:
        return new AtTimePeriod(l_root_inst, l_sp);
      case SIMPLE_PERIOD:
        return new SimplePeriod(l_root_inst, l_sp);
      case CRONTAB_PERIOD:
        return new CrontabPeriod(l_root_inst, l_sp);
      default: throw new UnsupportedOperationException();
    }
  }

  /**
   * Implementations return true when the given moment lies inside the period.
   */
  public abstract boolean is_allowed(Calendar l_calendar);

////////////////////////////////////////////////////////////////////////////////
  @Override
  public void reset()
  {
  }
}
