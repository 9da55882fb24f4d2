/*
 * Restricts a scenario to one exact minute of the day. The constructor parses an "H:M" value into
 * an hour and a minute, and is_allowed accepts only a calendar whose 24-hour clock shows that hour
 * and minute.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class AtTimePeriod extends SRPeriod
{
  private static final SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
  private int hh;
  private int mm;

  public AtTimePeriod(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
  {
    super(l_root_inst, l_param);

    // At least two colon-separated integers are required; a missing part throws
    // ArrayIndexOutOfBoundsException and a non-number throws NumberFormatException from the
    // constructor. Example: "07:05" gives hh 7 and mm 5.
    String tmp[] = l_param.get_value().split(":");
    hh = Integer.parseInt(tmp[0]);
    mm = Integer.parseInt(tmp[1]);
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean is_allowed(Calendar l_calendar)
  {
    // HOUR_OF_DAY runs 0-23, so hh must be given in 24-hour form. Seconds are not compared, so
    // every check within the matching minute passes.
    return (l_calendar.get(Calendar.HOUR_OF_DAY) == hh && l_calendar.get(Calendar.MINUTE) == mm);
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }
}
