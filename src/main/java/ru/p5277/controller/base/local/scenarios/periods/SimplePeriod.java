/*
 * Restricts a scenario to one absolute interval between two date-times. Both ends are parsed at
 * construction and compared, inclusive, against the calendar passed to is_allowed, which logs a
 * miss when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class SimplePeriod extends SRPeriod
{
  /**
   * Parses values such as "08:00 01.06.2020". With more than two y letters, SimpleDateFormat reads
   * the year as a literal number.
   */
  private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyy");
  private Calendar start = Calendar.getInstance();
  private Calendar end = Calendar.getInstance();

////////////////////////////////////////////////////////////////////////////////
  public SimplePeriod(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
  {
    super(l_root_inst, l_param);

    // The value is split on "-", so neither date-time may contain a hyphen. A missing second part
    // throws ArrayIndexOutOfBoundsException, and a malformed date throws ParseException.
    String tmp[] = param.get_value().split("-");
    start.setTime(sdf.parse(tmp[0].trim()));
    end.setTime(sdf.parse(tmp[1].trim()));
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean is_allowed(Calendar l_calendar)
  {
    // A moment equal to start or to end passes, because neither before nor after is true for it.
    boolean result = !(l_calendar.before(start) || l_calendar.after(end));
    if(root_inst.is_scenarios_logging() && !result) root_inst.log("Out of period range");

    return result;
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }
}
