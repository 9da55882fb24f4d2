/*
 * Decides whether a moment falls inside a cron-like window made of a daily time range, a weekday
 * mask and sets of allowed days of month, months and years. The constructor splits the parameter
 * on whitespace into five fields and turns the time range into minutes since midnight. It fills
 * each set through parse, which reports a bare "*" as unlimited. is_allowed then tests weekday,
 * time, day, month and year in that order, and logs a miss when scenario logging is on.
 */
package ru.p5277.controller.base.local.scenarios.periods;

import java.text.ParseException;
import java.util.Calendar;
import java.util.HashSet;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

//Формат: ЧЧ:ММ-ЧЧ:ММ <буле на период> <перечисление>1-31</перечисление> <перечисление>1-12</перечисление> <перечисление>2018-3000</перечисление>
public class CrontabPeriod extends SRPeriod
{
  private int start_time;
  private int end_time;
  private boolean dows[] = new boolean[7];
  private HashSet<Integer> days = new HashSet<>();
  private boolean days_unlimit = false;
  private HashSet<Integer> month = new HashSet<>();
  private boolean months_unlimit = false;
  private HashSet<Integer> years = new HashSet<>();
  private boolean years_unlimit = false;

  public CrontabPeriod(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException
  {
    super(l_root_inst, l_param);

    // The split is on single whitespace characters, so two spaces in a row produce an empty field
    // and shift the later parts. Fewer than five fields makes the constructor throw.
    String parts[] = l_param.get_value().split("\\s");

    String tmp[] = parts[0].split("-");
    String tmp2[] = tmp[0].split(":");
    // Minutes since midnight; for example, "22:30" gives 60*22+30 = 1350.
    start_time = 60 * Integer.parseInt(tmp2[0]) + Integer.parseInt(tmp2[1]);
    tmp2 = tmp[1].split(":");
    end_time = 60 * Integer.parseInt(tmp2[0]) + Integer.parseInt(tmp2[1]);

    // The mask needs at least seven characters, and only '1' enables a day. Index 0 is Monday
    // through index 6 Sunday, matching the remapping in is_allowed.
    for(int dow_index = 0; dow_index < 7; dow_index++)
    {
      dows[dow_index] = ('1' == parts[1].charAt(dow_index));
    }

    days_unlimit = parse(parts[2], days, 1, 31);
    months_unlimit = parse(parts[3], month, 1, 12);
    years_unlimit = parse(parts[4], years, 2018, 3000);
  }

  /**
   * Fills l_result from a comma list of single values and inclusive ranges, where "*" as a range
   * end stands for l_min or l_max. It returns true only when the field is unlimited. Example:
   * "1-3,10" yields {1,2,3,10}; for days "*-5" yields 1..5; a lone "*" clears the set and returns
   * true. Explicit numbers are taken as given and are not checked against l_min and l_max.
   */
  boolean parse(String l_str, HashSet<Integer> l_result, int l_min, int l_max)
  {
    boolean result = false;
    l_result.clear();

    if(!l_str.trim().equals("*"))
    {
      for(String part : l_str.split(","))
      {
        if(part.contains("-"))
        {
          String tmp[] = part.split("-");
          int min = tmp[0].trim().equals("*") ? l_min : Integer.parseInt(tmp[0].trim());
          int max = tmp[1].trim().equals("*") ? l_max : Integer.parseInt(tmp[1].trim());
          for(int index = min; index <= max; index++) l_result.add(index);
        }
        else
        {
          // A "*" item inside a list stops parsing and marks the field unlimited. Values added
          // before it stay in the set but are no longer consulted.
          if(part.trim().equals("*")) return true;
          l_result.add(Integer.parseInt(part.trim()));
        }
      }
    }
    else result = true;

    return result;
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public boolean is_allowed(Calendar l_calendar)
  {
    boolean result = false;
    // Calendar numbers Sunday 1 through Saturday 7. Subtracting one and remapping 0 to 7 gives
    // Monday 1 through Sunday 7, so dows[dow - 1] reads Monday at index 0 and Sunday at index 6.
    int dow = l_calendar.get(Calendar.DAY_OF_WEEK) - 1;
    if(0 == dow) dow = 7;

    if(dows[dow - 1])
    {
      int time = 60 * l_calendar.get(Calendar.HOUR_OF_DAY) + l_calendar.get(Calendar.MINUTE);

      // Both ends are inclusive. When start is after end the window wraps past midnight: for
      // 22:00-06:00 (1320-360), 23:15 (1395) and 05:00 (300) pass, but 12:00 (720) does not.
      if((start_time <= end_time && time >= start_time && time <= end_time) || (start_time > end_time && (time >= start_time || time <= end_time)))
      {
        if(days_unlimit || days.contains(l_calendar.get(Calendar.DAY_OF_MONTH)))
        {
          // MONTH is zero-based, so one is added to match the 1-12 values stored by parse.
          if(months_unlimit || month.contains(l_calendar.get(Calendar.MONTH) + 1))
          {
            if(years_unlimit || years.contains(l_calendar.get(Calendar.YEAR))) result = true;
          }
        }
      }
    }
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
