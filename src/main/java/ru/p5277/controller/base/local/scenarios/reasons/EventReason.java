/*
 * Fires when the device named by the parameter has a pending EXECUTE command that scenarios have
 * not handled yet. check_state scans that device's entries in the shared command map while holding
 * the map's lock. It marks the first such command as done for scenarios, forces the communicator
 * and returns true. The generic overload throws.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ECommandType;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.commands.CommandByDevice;

public class EventReason extends SRReason
{
  private Long device_id;

  public EventReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
    try
    {
      // The whole value must be a device id. On failure device_id stays null and check_state
      // always returns false.
      device_id = Long.parseLong(l_param.get_value());
    }
    catch(Exception ex){ex.printStackTrace();}
  }

  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }

  public boolean check_state(long l_timestamp, Map<Long, Map<Integer, Command>> l_commands)
  {
    boolean result = false;

    if(null != device_id)
    {
      synchronized(l_commands)
      {
        Map<Integer, Command> commands = l_commands.get(device_id);
        if(null != commands)
        {
          // A copy of the values is iterated. Commands are marked, not removed, so they stay in
          // the map.
          for(Command command : new LinkedList<>(commands.values()))
          {
            // The scenario-done flag lets each command trigger at most once, and the break limits
            // a call to one command. Several pending commands therefore fire over successive
            // calls.
            if(command instanceof CommandByDevice && ECommandType.EXECUTE == command.get_type() && !((CommandByDevice)command).is_scenario_done())
            {
              ((CommandByDevice)command).sceanrio_done();
              root_inst.get_communicator().force();
              result = true;
              break;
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
    throw new UnsupportedOperationException("Not supported yet.");
  }
}
