/*
 * Carries a set of configuration records for a Device or Gateway, parsed from the ITEMS array of
 * the incoming object. exec() passes the order itself to the target, and for a Device it also
 * triggers an inquiry. get_wobjs() writes the records back in ascending id order.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.enums.EProcResult;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;

public class ConfigurationOrder extends EPROrder{
	/**
	 * Keyed by record id; when two incoming items share an id, the later one replaces the earlier.
	 */
	private HashMap<Integer, ConfigurationRecord> crs=new HashMap<Integer, ConfigurationRecord>();
	
	public ConfigurationOrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception {
		super(l_root_inst, l_session_id, l_type, l_wobj);
		
		wArray w_items=(wArray)l_wobj.get(wDict.ITEMS);
		// With no ITEMS key the map stays empty and the order carries no records.
		if(null!=w_items)
			for(wObject w_item:w_items.getItems())
			{
				CConfigurationRecord cr = new CConfigurationRecord(w_item);
				crs.put(cr.get_id(), cr);
			}
	}
	
	public wObject get_wobjs() throws Exception{
		wObject jresult=super.get_wobjs();

		wArray w_items=new wArray(wDict.ITEMS);
		// HashMap order is unspecified, so the values are copied and sorted by id; ids 7, 2, 5 are
		// written as 2, 5, 7.
		LinkedList<ConfigurationRecord> sorted_crs=new LinkedList<ConfigurationRecord>(crs.values());
		sorted_crs.sort(new Comparator<ConfigurationRecord>() {
			@Override
			public int compare(ConfigurationRecord l_cr1, ConfigurationRecord l_cr2) {
				return Integer.compare(l_cr1.get_id(), l_cr2.get_id());
			}});
		
		for(ConfigurationRecord cr: sorted_crs)
			w_items.add(CConfigurationRecord.get_wobjs(cr));
		jresult.add(w_items);
		
		return jresult;
	}

	@Override
	public void exec() {
		// A null item, or one that is neither a Device nor a Gateway, is ignored.
		if(null!=item)
		{
			if(item instanceof Device)
			{
				((Device) item).add_order(this);
				((Device) item).inquiry_request(false);
			}else if(item instanceof Gateway) {
				// When the gateway does not keep the order queued, its returned result becomes
				// this order's result right away.
				EProcResult _epr=((Gateway) item).add_order(this);
				if(EProcResult.IN_ORDER!=_epr)
					set_epr(_epr);
			}
		}
	}

	/**
	 * Returns the live map, so callers see and change the order's own records.
	 */
	public HashMap<Integer, ConfigurationRecord> get_crs() {
		return crs;
	}
}
