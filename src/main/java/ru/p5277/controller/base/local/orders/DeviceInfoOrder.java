/*
 * Asks a Device or Gateway for its hardware and firmware description. exec() hands the order to
 * the item, and for a Device it also triggers an inquiry. The item fills the DeviceInfo obtained
 * from get_di(), and get_wobjs() writes those fields together with the vendor and device ids into
 * an ITEM object.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.DeviceInfo;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class DeviceInfoOrder extends EPROrder{
	/**
	 * Starts empty; the item that handles the order fills it through get_di().
	 */
	private DeviceInfo di=new DeviceInfo();
	
	public DeviceInfoOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception {
		super(l_root_inst, l_session_id, EControllerOrderType.INFO, l_wobj);
	}
	
	@Override
	public void exec(){
		// A null item, or one that is neither a Device nor a Gateway, is ignored without any
		// reply.
		if(null!=item)
		{
			if(item instanceof Device)
			{
				((Device) item).add_order(this);
				((Device) item).inquiry_request(false);
			}else if(item instanceof Gateway){
				((Gateway) item).add_order(this);
			}
		}
	}

	public wObject get_wobjs() throws Exception{
		wObject jresult=super.get_wobjs();
		
		wObject w_item=new wObject(wDict.ITEM);
		w_item.add(new wString(wDict.UID, di.get_uid()));
		w_item.add(new wString(wDict.ADDRESS, di.get_bus_addr()));
		// The vendor and device ids come from the configured item, not from the reported
		// DeviceInfo; any non-Device is treated as a Gateway.
		if(item instanceof Device){
			w_item.add(new wNumber(wDict.VENDOR_ID, ((Device)item).get_vendor_id()));
			w_item.add(new wNumber(wDict.DEVICE_ID, ((Device)item).get_device_id()));
		}else{
			w_item.add(new wNumber(wDict.VENDOR_ID, ((Gateway)item).get_vendor_id()));
			w_item.add(new wNumber(wDict.DEVICE_ID, ((Gateway)item).get_device_id()));
		}
		w_item.add(new wString(wDict.PCB_VERSION, di.get_pcb_version()));
		w_item.add(new wString(wDict.FW_VERSION, di.get_fw_version()));
		w_item.add(new wString(wDict.BLDR_VERSION, di.get_bldr_version()));
		w_item.add(new wString(wDict.LIB_VERSION, di.get_lib_version()));
		w_item.add(new wNumber(wDict.UPTIME, di.get_uptime()));
		w_item.add(new wNumber(wDict.IS_GATEWAY, di.is_gateway()));
		w_item.add(new wNumber(wDict.IS_BLDR_MODE, di.is_bldr_mode()));
		jresult.add(w_item);
		
		return jresult;
	}

	/**
	 * Returns the live object, so filling it in changes what get_wobjs() sends.
	 */
	public DeviceInfo get_di(){
		return di;
	}
}
