/*
 * Fires a scenario when a configured button is pressed. The press can come from a button event the
 * device reports, or from a command queued for that device under the button number. The
 * constructor parses "device, button[, hex code]". check_state tries the device's button events
 * first and falls back to the shared command map only when those give nothing. reset pulls the
 * events once more and discards the answer.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;

public class ButtonReason extends SRReason
{
  private Long device_id;
  private int button_num;
  /**
   * Stays null when the parameter has only two fields, and is passed to pull_button_events as it
   * is.
   */
  private Integer button_code;

  private Scenario scenario;

////////////////////////////////////////////////////////////////////////////////
  public ButtonReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
    scenario = l_scenario;
    try
    {
      // Example: "12, 3, 1F" gives device 12, button 3 and code 31. Parse errors are printed and
      // swallowed; device_id can then stay null, which makes check_state skip the command map.
      String tmp[] = param.get_value().split(",");
      device_id = Long.parseLong(tmp[0].trim());
      button_num = Integer.parseInt(tmp[1].trim());
      if(3 == tmp.length) button_code = Integer.parseInt(tmp[2].trim(), 16);
    }
    catch(Exception ex){ex.printStackTrace();}
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean check_state(long l_timestamp, Map<Long, Map<Integer, Command>> l_commands)
  {
    boolean result = false;

    Device device = root_inst.get_config().get_project().get_device(device_id);

    // A missing or disabled device goes straight to the command map.
    if(null != device && device.get_enabled() && device.pull_button_events(button_num, button_code)) result = true;
    else
    {
      if(null != device_id)
      {
        // The lookup and the removal happen together while the map's monitor is held.
        synchronized(l_commands)
        {
          Map<Integer, Command> commands = l_commands.get(device_id);
          if(null != commands)
          {
            // Removing the command by button number consumes it, so it triggers only once. It is
            // then marked successful and the communicator is forced before the method reports
            // true.
            Command command = commands.remove(button_num);
            if(null != command)
            {
              command.set_result(true);
              root_inst.get_communicator().force();
              result = true;
            }
          }
        }
      }
    }

    return result;
  }

  @Override
  public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb)
  {
    // This reason answers only through the command-map overload; the generic one throws.
    throw new UnsupportedOperationException("Not supported yet.");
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
    super.reset();
    Device device = root_inst.get_config().get_project().get_device(device_id);
    if(null != device) device.pull_button_events(button_num, button_code);
  }
}
