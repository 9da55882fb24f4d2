/*
 * Fires at random, drawing at most once per calendar minute, with a chance of val1 out of val2
 * taken from a "val1/val2" parameter.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.security.SecureRandom;
import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class RandomReason extends SRReason
{
  private int val1 = 0;
  private int val2 = 0;
  /**
   * Hides the inherited last_exec. It holds the minute number of the last draw, and is -1 before
   * any draw.
   */
  private int last_exec = -1;
  private static final SecureRandom rnd = new SecureRandom();

////////////////////////////////////////////////////////////////////////////////
  public RandomReason(c5277_instance l_root_inst, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
    try
    {
      String tmp[] = param.get_value().split("/");
      val1 = Integer.parseInt(tmp[0].trim());
      val2 = Integer.parseInt(tmp[1].trim());
    }
    catch(Exception ex){ex.printStackTrace();}
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }

  @Override
  public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb)
  {
    boolean result = false;

    int minute = l_calendar.get(Calendar.MINUTE);

    // Only the minute field is compared, so further calls within the same minute draw nothing and
    // return false.
    if(last_exec != minute)
    {
      last_exec = minute;

      // nextInt(val2) yields 0..val2-1, so val < val1 has probability val1/val2; "1/10" fires in
      // about one minute out of ten. nextInt throws unless val2 is positive.
      int val = rnd.nextInt(val2);
      if(val < val1)
      {
        l_log_sb.append("val1:").append(val1).append(", val2:").append(val2).append(", val:").append(val);
        result = true;
      }
    }
    return result;
  }
}
