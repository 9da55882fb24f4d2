/*
 * Handles a request that creates or replaces one scenario group from the packet body and answers
 * with a protocol status. The group is stored only when its location exists and is enabled, and
 * only when it differs from the group already held under its id. Each stored change is handed to
 * the scenario dispatcher and marks the scenarios block as locally modified.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.p5277.controller.base.local.ScenariosBlock;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupApply extends Function {


	public LocalScenarioGroupApply(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr) {
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	//==========================================================================================================
	public wPacket parse() throws Exception {
		wPacket resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);
		// Without a session nothing is parsed or changed, and the reply is INVALID_SESSION.
		if (null==session_id) {
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		try {
			ScenariosBlock sc_block=root_inst.get_config().get_scenarios_block();
			ScenarioGroup new_sg=new ScenarioGroup(root_inst, reqv_packet.get_body().get(wDict.SCENARIO_GROUP));
			Location location=root_inst.get_config().get_project().get_locations().get(new_sg.get_location_id());
			if ((null!=location)&&(!location.is_disabled())) {
				if (!new_sg.equals(sc_block.get_scenario_groups().get(new_sg.get_id()))) {
					// put returns the group it replaced, or null for a new id. The dispatcher gets
					// that old group alongside the new one, and the new one is passed as null when
					// it is disabled.
					root_inst.get_scenario_dispatcher().add_groups(new_sg.is_disabled()?null:new_sg, sc_block.get_scenario_groups().put(new_sg.get_id(), new_sg));
					sc_block.locally_modified();
					resp_packet=new wPacket(EProtocolCode.OK);
				} else {
					resp_packet=new wPacket(EProtocolCode.SENSELESS);
				}
			} else {
				resp_packet=new wPacket(EProtocolCode.ABSENT);
			}
		} catch (Exception ex) {
			root_inst.log(ELogType.ERR, ex);
			resp_packet=new wPacket(EProtocolCode.FAULT);
		}
		return resp_packet;
	}

}
