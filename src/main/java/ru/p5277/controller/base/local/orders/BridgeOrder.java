/*
 * Carries one bridge request or notification (connect, disconnect, data packet, link activated or
 * deactivated) between a client session and a bridge service. exec() runs in a background thread.
 * When the target is an enabled Service, it turns the client session id and local port into a
 * master id and calls up, down or send on the service's BridgeServiceInstance. A connect or
 * disconnect puts a link-state reply BridgeOrder on the communicator queue. get_wobjs() writes the
 * port, and also sn and data when they are set.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class BridgeOrder extends Order{
	private c5277_instance root_inst;
	private int local_port;
	/**
	 * Both stay null unless supplied, and get_wobjs() then leaves them out.
	 */
	private Long sn;
	private byte[] data;
	
	public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, wObject l_wobj) throws Exception {
		super(l_root_inst, l_session_id, l_type, l_wobj);
		root_inst=l_root_inst;
		
		// PORT is always read, while SN and DATA are optional keys.
		local_port=l_wobj.get(wDict.PORT).getInteger();
		if(l_wobj.contains(wDict.SN))
			sn=l_wobj.get(wDict.SN).getLong();
		if(l_wobj.contains(wDict.DATA))
			data=l_wobj.get(wDict.DATA).getBytes();
	}

	/**
	 * Reply form with no wire object; exec() builds these to report the link state for the same
	 * session and port.
	 */
	public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, ProjectItem l_item, int l_local_port) throws Exception {
		super(l_root_inst, l_session_id, l_type, null);
		root_inst=l_root_inst;
		item=l_item;
		
		local_port=l_local_port;
	}

	public BridgeOrder(c5277_instance l_root_inst, long l_session_id, EControllerOrderType l_type, ProjectItem l_item, int l_local_port, Long l_sn, byte [] l_data) throws Exception {
		super(l_root_inst, l_session_id, l_type, null);
		root_inst=l_root_inst;
		item=l_item;
		
		local_port=l_local_port;
		
		sn=l_sn;
		data=l_data;
	}

	@Override
	public void exec(){
		// exec() returns at once and the bridge call runs on its own thread, so a slow up() does
		// not block the caller.
		Thread thread=new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Devices, non-Service items, disabled services and services with no bridge
					// instance are all dropped here without any reply.
					if(item instanceof Device)
						return;
					
					if(!(item instanceof Service))
						return;
					
					Service service=(Service) item;
					if(service.is_disabled())
						return;
					
					BridgeServiceInstance bsi=(BridgeServiceInstance) service.get_instance();
					if(null==bsi)
						return;
					
					// Session 255 and port 16 give master id "ff,10", so each session/port pair
					// names its own link.
					String master_id=Long.toHexString(client_session_id)+","+Integer.toHexString(local_port);
					BridgeOrder resp_order=null;
					switch(type)
					{
					case BRIDGE_CONNECT:
						// Any result other than OK from up() is reported to the client as a
						// deactivated link.
						if(EProcResult.OK==bsi.up(master_id))
							resp_order=new BridgeOrder(root_inst, client_session_id, EControllerOrderType.BRIDGE_LINK_ACTIVATED, item, local_port);
						else
							resp_order=new BridgeOrder(root_inst, client_session_id, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, local_port);
						break;
					case BRIDGE_DISCONNECT:
						// The reply is deactivated whatever down() returns.
						bsi.down(master_id);
						resp_order=new BridgeOrder(root_inst, client_session_id, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, item, local_port);
						break;
					case BRIDGE_DATAPACKET:
						// A data packet gets no reply order, so resp_order stays null.
						bsi.send(master_id, data);
						break;
					default:
						break;
					}
					
					if(null!=resp_order)
						root_inst.get_communicator().add_order(resp_order);
				} catch (Exception ex) {
					// A failure is only logged, and the client receives no reply for that order.
					root_inst.log(ELogType.ERR, ex);
				}
			}
		});
		
		thread.start();
	}
	
	public wObject get_wobjs() throws Exception{
		wObject jresult=super.get_wobjs();
		
		jresult.add(new wNumber(wDict.PORT, local_port));
		if(null!=sn)
			jresult.add(new wNumber(wDict.SN, sn));
		if(null!=data)
			jresult.add(new wBytes(wDict.DATA, data));
		
		return jresult;
	}
}
