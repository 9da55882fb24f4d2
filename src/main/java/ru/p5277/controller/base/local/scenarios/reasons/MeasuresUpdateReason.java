/*
 * Fires when a new measures snapshot arrives. It remembers the last snapshot map it accepted and
 * exposes it through get_dms.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.DeviceMeasures;
import ru.p5277.controller.base.local.ScenarioParam;

public class MeasuresUpdateReason extends SRReason
{
  private HashMap<Long, DeviceMeasures> dms = null;

////////////////////////////////////////////////////////////////////////////////
  public MeasuresUpdateReason(c5277_instance l_root_inst, ScenarioParam l_param)
  {
    super(l_root_inst, l_param);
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
    throw new UnsupportedOperationException("Not supported yet.");
  }

  /**
   * Compares by reference, not by content. It returns true when the map is a different object and
   * either the sizes differ or some device's measures map is a different object. Example: the same
   * map passed twice gives false. A new map whose entries all share the old measures objects also
   * gives false, and it is not stored.
   */
  public boolean check_state(long exec_timestamp, HashMap<Long, DeviceMeasures> l_dms)
  {
    // A null input is ignored and the stored snapshot is kept.
    if(null == l_dms || (null != dms && dms == l_dms)) return false;
    if(null == dms || dms.size() != l_dms.size())
    {
      dms = l_dms;
      return true;
    }
    for(Long device_id : dms.keySet())
    {
      Map<Integer, Object> tmp = null == l_dms.get(device_id) ? null : l_dms.get(device_id).get_measures();
      if(null == tmp || dms.get(device_id).get_measures() != tmp)
      {
        dms = l_dms;
        return true;
      }
    }
    return false;
  }

  public HashMap<Long, DeviceMeasures> get_dms()
  {
    return dms;
  }
}
