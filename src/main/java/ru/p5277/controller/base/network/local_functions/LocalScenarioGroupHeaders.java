/*
 * Handles a request that lists the scenario groups of one location, given by LOCATION_ID. Every
 * group in the scenarios block is scanned, and those whose location id matches are returned as a
 * SCENARIO_GROUPS array under OK. A missing or disabled location gives ABSENT, and any exception
 * gives FAULT.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupHeaders extends Function {

	public LocalScenarioGroupHeaders(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr) {
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	//==========================================================================================================
	public wPacket parse() throws Exception {
		if (null==session_id) {
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		wPacket resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);
		try {
			Location location=root_inst.get_config().get_project().get_locations().get(reqv_packet.get_body().get(wDict.LOCATION_ID).getLong());
			if ((null!=location)&&(!location.is_disabled())) {
				wArray w_scenario_groups=new wArray(wDict.SCENARIO_GROUPS);
				// Groups are not indexed by location, so every group is visited and the cost grows
				// with the total number of groups, not with this location's share.
				for (ScenarioGroup scenario_group:root_inst.get_config().get_scenarios_block().get_scenario_groups().values()) {
					if (location.get_id()==scenario_group.get_location_id()) {
						w_scenario_groups.add(scenario_group.get_wobj(false));
					}
				}
				// A location with no groups still answers OK with an empty array.
				resp_packet=new wPacket(EProtocolCode.OK);
				resp_packet.get_body().add(w_scenario_groups);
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
