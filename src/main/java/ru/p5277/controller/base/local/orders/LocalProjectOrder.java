/*
 * Reads or resets the local project against a client timestamp. exec() registers the order with
 * the configuration first. A read succeeds only when the timestamps match and is queued for
 * sending at once. Any other type calls project_reset, and its boolean becomes OK or REJECTED.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class LocalProjectOrder extends EPROrder{
	private long timestamp;
	
	public LocalProjectOrder(c5277_instance l_root_inst, EControllerOrderType l_type, wObject l_wobj) throws Exception {
		super(l_root_inst, null, l_type, l_wobj);

		timestamp=l_wobj.get(wDict.TIMESTAMP).getLong();
	}
	
	public wObject get_wobjs() throws Exception{
		wObject jresult=super.get_wobjs();

		jresult.add(new wNumber(wDict.TIMESTAMP, timestamp));		
		// The project is sent only for a successful read, so a rejected read returns just the
		// timestamp and the result.
		if((EControllerOrderType.LOCAL_PROJECT_READ==type)&&(EProcResult.OK==get_epr()))
			jresult.add(root_inst.get_config().get_project().get_wobjs(false, false));

		return jresult;
	}
	
	@Override
	public void exec(){
		root_inst.get_config().push_lpo(this);
		if(EControllerOrderType.LOCAL_PROJECT_READ==type){
			set_epr(root_inst.get_config().get_project().get_timestamp()==timestamp?EProcResult.OK:EProcResult.REJECTED);
			root_inst.get_communicator().add_order(this);
		} else {
			// A reset order is not queued here.
			set_epr(root_inst.get_config().project_reset(timestamp)?EProcResult.OK:EProcResult.REJECTED);
		}
	}
}
