/*
 * Handles a request that deletes the scenario group named by GROUP_ID and answers with a protocol
 * status. Deletion is tried only for an existing group whose location exists and is enabled.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Location;
import ru.p5277.controller.base.local.ScenarioGroup;
import ru.pp.w5277c.wprot.wPacket;

public class LocalScenarioGroupDel extends Function {


	public LocalScenarioGroupDel(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr) {
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}
	//==========================================================================================================
	public wPacket parse() throws Exception {
		wPacket resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);
		if (null==session_id) {
			return new wPacket(EProtocolCode.INVALID_SESSION);
		}
		try {
			ScenarioGroup sg=root_inst.get_config().get_scenarios_block().get_scenario_groups().get(reqv_packet.get_body().get(wDict.GROUP_ID).getLong());
			if (null!=sg) {
				Location location=root_inst.get_config().get_project().get_locations().get(sg.get_location_id());
				if ((null!=location)&&(!location.is_disabled())) {
					// A false result from remove_group leaves the group in place and is reported
					// as NOT_EMPTY.
					if (root_inst.get_config().get_scenarios_block().remove_group(sg)) {
						resp_packet=new wPacket(EProtocolCode.OK);
					} else {
						resp_packet=new wPacket(EProtocolCode.NOT_EMPTY);
					}
				} else {
					// A missing or disabled location gives the same ABSENT as a missing group, so
					// the client cannot tell the two cases apart.
					resp_packet=new wPacket(EProtocolCode.ABSENT);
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
