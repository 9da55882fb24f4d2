/*
 * Runs a scenario by id for an EXTERNAL_SCENARIO_EXEC request. get_order returns this order right
 * after constructing it. exec searches the configured scenario groups for the id and hands the
 * match to the scenario dispatcher.
 */
package ru.p5277.controller.base.local.orders;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wObject;

public class ScenarioExecOrder extends Order {
  private long   scenario_id;
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ScenarioExecOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception {
    super(l_root_inst, null, l_type, l_wobj);
    //
    scenario_id           = l_wobj.get(wDict.SCENARIO_ID).getLong();
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void exec() {
    //Ищем сценарий в группах, выполняем первый найденный (если не отключен)
    for(ScenarioGroup g : new LinkedList<>(root_inst.get_config().get_scenarios_block().get_scenario_groups().values())) {
      Scenario scenario            = g.get_scenarios().get(scenario_id);
      if(null == scenario) continue;
      if(!scenario.is_disabled()) root_inst.get_scenario_dispatcher().execute(scenario);
      // The search stops at the first group that holds the id, even when that scenario is
      // disabled, so a disabled match means nothing runs.
      break;
    }
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
}
