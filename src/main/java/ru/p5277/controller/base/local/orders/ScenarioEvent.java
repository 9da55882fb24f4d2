/*
 * An outgoing EXTERNAL_SCENARIO_EXEC event that carries a scenario id and a parameter id. exec
 * does nothing. get_wobjs builds a new object with only TYPE_ID, SCENARIO_ID and PARAM_ID, so the
 * session, serial, language and target fields that the base class writes are never included.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioEvent extends Order {
  private long   scenario_id;
  private  long  param_id;
  //-----------------------------------------------------------------------------------------------------------------------------------------
  
  public ScenarioEvent(c5277_instance l_root_inst, long l_scenario_id, long l_param_id) {
    // Passing a null wobj makes the base constructor skip decoding, so sn and item stay null.
    super(l_root_inst, null,  EControllerOrderType.EXTERNAL_SCENARIO_EXEC, null);
    //
    scenario_id           = l_scenario_id;
    param_id              = l_param_id;
  }
  
  @Override
  public void exec() {
  }
  
  @Override
  public wObject get_wobjs() {
    wObject                     result    = new wObject();
    //
    result.add(new wNumber(wDict.TYPE_ID,                type.get_id()));
    result.add(new wNumber(wDict.SCENARIO_ID,            scenario_id));
    result.add(new wNumber(wDict.PARAM_ID,               param_id));
    //
    return result;
  }
}
