/*
 * Watches the last data time of every project device and fires when one goes stale or comes back.
 * The parameter "flags, minutes" gives the flag letters (O online, F offline, R restart) and the
 * staleness ttl in minutes. The locked map keeps, for each device, the last time it was seen
 * stale. Through it, offline fires once per device and online fires only once that record is
 * PERIOD old. Any device that triggers makes the whole call return true.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

@SuppressWarnings("null")
public class DeviceStateReason extends SRReason
{
  public static final String ONLINE_SIGN = "O";
  public static final String OFFLINE_SIGN = "F";
  public static final String RESTART_SIGN = "R";

  /**
   * Milliseconds that must pass after a device was last seen stale before it counts as back
   * online.
   */
  public static final long PERIOD = 30000;

  private Scenario scenario;
  private boolean online;
  private boolean offline;
  private boolean restart;
  private long ttl;
  private Map<Long, Long> locked = new HashMap<>();

////////////////////////////////////////////////////////////////////////////////
  public DeviceStateReason(c5277_instance l_root_inst, Scenario l_scenario, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
    scenario = l_scenario;
    try
    {
      String tmp[] = param.get_value().split(",");

      online = tmp[0].contains(ONLINE_SIGN);
      offline = tmp[0].contains(OFFLINE_SIGN);
      restart = tmp[0].contains(RESTART_SIGN);
      // Minutes are converted to milliseconds: 5 gives 300000. A parse failure leaves ttl at 0.
      ttl = 60 * Integer.parseInt(tmp[1].trim()) * 1000L;
    }
    catch(Exception ex){ex.printStackTrace();}
  }

////////////////////////////////////////////////////////////////////////////////
  @Override
  public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb)
  {
    Boolean result = null;

    try
    {
      // With ttl 0 nothing is checked and null is returned; otherwise the result starts as false.
      if(0 != ttl)
      {
        result = false;
        for(Device device : root_inst.get_config().get_project().get_devices().values())
        {
          Datashot shot = device.get_datashot();
          if(null != shot)
          {
            Long lock_timestamp = locked.get(device.get_id());
            long cur_timestamp = root_inst.get_current_time();
            // A last data timestamp of 0 means no data yet, so such a device is never stale. Each
            // stale sighting refreshes the lock time, so the online delay counts from the last
            // sighting.
            if(0 != shot.get_last_data_timestamp() &&  cur_timestamp - shot.get_last_data_timestamp() > ttl)
            {
              // Only the first stale sighting, when no lock exists yet, fires offline.
              if(offline && null == lock_timestamp) result = true;
              locked.put(device.get_id(), cur_timestamp);
            }
            else if(null != lock_timestamp && cur_timestamp - lock_timestamp > PERIOD)
            {
              // Example: a device is stale until 10:00:00 and then sends fresh data; online fires
              // on the first check after 10:00:30, and the lock is dropped.
              locked.remove(device.get_id());
              if(online) result = true;
            }
          }
        }
      }
    }
    catch(Exception ex){root_inst.log(ELogType.ERR, ex);}

    return result;
  }

////////////////////////////////////////////////////////////////////////////////
  public boolean validate(ScenarioParam l_param)
  {
    boolean valid = true;

    return valid;
  }
}
