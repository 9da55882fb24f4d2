/*
 * Builds gateway entries from the project's GATEWAYS list and brings each one's library instance
 * up in init. A top-level gateway is initialised on the interrogator's real interface. A child
 * gateway first initialises its parent, then gets its interface from the parent instance's
 * get_next_iface. The inner handler is given to every instance, and routes PnP attachments,
 * events, wake-up queries and bus-address inquiries back to the project's devices and gateways.
 * is_initialized combines this gateway's flag with the whole parent chain, so a child counts as
 * ready only while all its ancestors are.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.database.GatewayType;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.local.orders.PnPDevicesAddOrder;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

/**
 * Fields such as uid, instance, gateway_id, iface_info, params, initialized and comment are
 * inherited from CommonDevice.
 */
public class Gateway extends CommonDevice {
	/**
	 * Resolved once in the constructor from the project's gateway type table by TYPE_ID; get_wobjs
	 * and toString read its ids.
	 */
	private GatewayType type;
	
	/**
	 * Set on every init call and may be null, in which case a top-level gateway gets no interface.
	 */
	private Interrogator interrogator;
	
	/**
	 * TYPE_ID is read as a long and narrowed to int. The gateway is registered under its uid only
	 * when the uid is non-null and non-empty; a repeated uid replaces the earlier entry in the
	 * map.
	 */
	public Gateway(c5277_instance l_root_inst, Project l_project, wObject l_wobj, HashMap<String, Gateway> l_pnps) throws Exception {
		super(l_root_inst, l_project, l_wobj);		
		int type_id = l_wobj.get(wDict.TYPE_ID).getLong().intValue();
		type = project.get_gw_types().get(type_id);
		if ((null != uid) && (!uid.isEmpty()))
			l_pnps.put(uid, this);
	}
	
	/**
	 * Each GATEWAYS item becomes a Gateway keyed by its id; an exception from any item aborts the
	 * whole parse.
	 */
	public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, Project l_parent, HashMap<String, Gateway> l_pnps) throws Exception {
		ProjectItemsContainer<Gateway> result = new ProjectItemsContainer<>(l_root_inst);
		for (wObject witem: l_wobj.get(wDict.GATEWAYS).getItems()) {
			Gateway item = new Gateway(l_root_inst, l_parent, witem, l_pnps);
			result.put(item.get_id(), item);
		}
		return result;			
	}

	@Override
	public wObject get_wobjs() throws Exception {
		wObject result;
		result = super.get_wobjs();
		// Writes TYPE_ID back so the constructor can read it again.
		result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
		return result;
	}
	
	public void init(Interrogator l_interrogator) {
		root_inst.log(ELogType.ERR, this.toString(), "init "+ l_interrogator);
		
		interrogator = l_interrogator;
		Interface iface;

		// The interrogator's interface is used only on the top-level branch; a child gateway
		// replaces it with one from its parent.
		iface = (null == interrogator) ? null : interrogator.get_real_iface();
		// The library instance is created only once and reused by later init calls. Its key packs
		// vendor and device ids, e.g. vendor 0x1234 and device 0x0005 give 0x12340005.
		if (null == instance)
			this.instance = (GatewayInstance)root_inst.get_loader().create_instance(EContentType.GATEWAY_LIBRARY, (vendor_id * 0x10000) + device_id, root_inst);
		if (null == instance)
			root_inst.log(ELogType.ERR, this.toString(), "absent instance library");
		else {
			// A null gateway_id means the gateway hangs directly off the controller.
			Gateway parent_gateway = (null == gateway_id) ? null : project.get_gateway(gateway_id);
			root_inst.log(ELogType.INF, this.toString(), "init, parent_gateway: "+ ((null == parent_gateway) ? "controller" : parent_gateway.toString()));

			if (null == parent_gateway) {
				if (null != iface) {
					root_inst.log(ELogType.INF, this.toString(), "init, iface:"+ ((null == iface) ? "null" : iface.toString()));
					try {
						// parent_gateway is null on this branch, so the controller is always
						// passed as the parent.
						EProcResult epr = ((GatewayInstance)instance).init((null == parent_gateway) ? project.get_controller() : parent_gateway.get_instance(), handler, iface, this.get_params_map());
						root_inst.log(ELogType.ERR, this.toString(), "instance init:"+ epr.toString());
						// SENSELESS and UNSUPPORTED count as initialised just like OK, and any
						// other result clears the flag. receiver_init runs whatever the result
						// was.
						initialized = (EProcResult.OK == epr) || (EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr);
						((GatewayInstance)instance).receiver_init();
					}
					catch (Exception ex) {
						// An exception from init or receiver_init is logged and leaves initialized
						// as it was.
						root_inst.log(ELogType.ERR, this.toString(), ex);
					}
				}
				else
					root_inst.log(ELogType.ERR, this.toString(), "Iface is null. Missing PnP gateway?");
			}
			else {
				// The parent is initialised first with the same interrogator, which recurses up
				// the chain so that the parent instance exists before it is asked for an
				// interface.
				if (!parent_gateway.is_initialized())
					parent_gateway.init(l_interrogator);
				// These checks only log; they don't stop initialisation.
				if (null == iface_info)
					root_inst.log("3.null");
				else {
					if (null == iface_info.get_num())
						root_inst.log("4.null");
					if (null == iface_info.get_params_map())
						root_inst.log("5.null");
				}

				// If the parent still has no instance, this gateway stays uninitialised.
				if (null != parent_gateway.get_instance()) {
					GatewayInterface owner_iface = project.get_gateway_ifaces().get(owner_iface_id);
					// Each argument becomes null when its source is missing, so the parent library
					// must accept nulls.
					iface = parent_gateway.get_instance().get_next_iface((null == owner_iface) ? null : owner_iface.get_num(), (null == iface_info) ? null : iface_info.get_type(),
							(null == iface_info) ? null : iface_info.get_num(), (null == iface_info) ? null : iface_info.get_params_map());
					root_inst.log(ELogType.INF, this.toString(), "init, iface:"+ ((null == iface) ? "null" : iface.toString()));
					// Unlike the top-level branch, exceptions here reach the caller of init.
					EProcResult epr = ((GatewayInstance)instance).init(((null == parent_gateway) ? project.get_controller() : parent_gateway.get_instance()), handler, iface, this.get_params_map());
					initialized = (EProcResult.OK == epr) || (EProcResult.SENSELESS == epr) || (EProcResult.UNSUPPORTED == epr);
					((GatewayInstance)instance).receiver_init();
				}
				else
					root_inst.log(ELogType.INF, this.toString(), "skip init, parent gateway instance is null");
			}			
		}
	}
	
	/**
	 * Returns true only when this gateway and every ancestor report ready. For example, an own
	 * flag of true under an uninitialised parent gives false.
	 */
	@Override
	public boolean is_initialized() {
		boolean result = initialized;
		Gateway gw = (null == gateway_id) ? null : project.get_gateway(gateway_id);
		if ((null != gw) && (result)) {
			result &= gw.is_initialized();
		}
		
		return result;
	}
	
	/**
	 * Null until init or set_instance supplies an instance.
	 */
	public GatewayInstance get_instance() {
		return (GatewayInstance)instance;
	}
	
	public GatewayType get_type() {
		return type;
	}
	
	public void set_instance(GatewayInstance l_instance) {
		instance = l_instance;
	}

	/**
	 * Returns false for null and compares only configuration: parent id, vendor and device ids,
	 * owner interface, interface info and params. gateway_id is compared against the old object's
	 * parent id, and two nulls count as equal.
	 */
	@Override
	public boolean equals(ProjectItem l_old_obj) throws Exception {
		boolean equal = true;
		Gateway old_obj = (Gateway)l_old_obj;
		if (null != old_obj) {
			equal &= ((null == gateway_id) && (null == old_obj.get_parent_gateway_id())) || ((null != gateway_id) && (null != old_obj.get_parent_gateway_id()) && (gateway_id.longValue() == old_obj.get_parent_gateway_id().longValue()));
			equal &= (vendor_id == old_obj.get_vendor_id()) && (device_id == old_obj.get_device_id());
			equal &= ((null == owner_iface_id) && (null == old_obj.get_owner_iface_id())) || ((null != owner_iface_id) && (null != old_obj.get_owner_iface_id()) && (owner_iface_id.equals(old_obj.get_owner_iface_id())));
			equal &= (null == iface_info) ? (null == old_obj.get_iface_info()) : iface_info.equals(old_obj.get_iface_info());
			equal &= params.equals(old_obj.get_params());
		}
		else
			equal = false;
		// The comment is left out of equality, so on a match it is copied onto the old object,
		// which keeps its live instance.
		if (equal)
			old_obj.set_comment(comment);
		return equal;
	}
	
	/**
	 * Callbacks passed to the library instance in init; they resolve uids against the whole
	 * project, not just this gateway's children.
	 */
	private GatewayHandler handler = new GatewayHandler() {
		@Override
		public Instance attach(PnPInfo l_info) {
			// A PnP report without a gateway uid is ignored. A known uid returns the existing
			// instance. An unknown one queues a one-element PnPDevicesAddOrder and returns null
			// for now.
			if (null != l_info.get_gateway_uid()) {
				if (l_info.is_gateway()) {
					Gateway child = project.get_gateway_by_uid(l_info.get_uid());
					if (null != child)
						return child.get_instance();
				}
				else {
					Device child = project.get_device_by_uid(l_info.get_uid());
					if (null != child)
						return child.get_instance();
				}
								
				LinkedList<PnPInfo> pnp_infos = new LinkedList<>();
				pnp_infos.add(l_info);
				root_inst.get_communicator().add_order(new PnPDevicesAddOrder(root_inst, pnp_infos));
			}
			return null;
		}

		@Override
		public void dettach(GatewayInstance l_parent_instance, Instance l_instance) {
			throw new UnsupportedOperationException("Not supported yet.");
		}
		
		@Override
		public EProcResult event(Instance l_instance, Packet l_packet) {
			// Events stay REJECTED unless they come from the exact instance registered for that
			// uid; a different object with the same uid is refused.
			EProcResult result = EProcResult.REJECTED;
			
			if (l_instance instanceof DeviceEvInstance) {
				Device device = project.get_device_by_uid(l_instance.get_uid());
				if ((null != device) && 
					(null != device.get_instance()) &&
					(device.get_instance() == l_instance)) {
					
					// A fresh datashot for each event; the device instance fills its measures.
					Datashot datashot = new Datashot(root_inst);
					result = ((DeviceEvInstance)l_instance).event(l_packet, datashot.get_measures());
					if (EProcResult.OK == result) {
						// When the instance reports no MODE measure, the device's configured mode
						// is filled in.
						if (null == datashot.get_measures().get(EIntMeasureType.MODE.get_id()))
							datashot.get_measures().put(EIntMeasureType.MODE.get_id(), device.get_mode().get_id());
						datashot.set_network_status(ENetworkStatus.OK);
					}
					else {
						// BAD_CONNECTION becomes UNSTABLE and INVALID_DATA keeps its meaning;
						// every other failure is recorded as COMM_FAULT.
						switch (result) {
							case BAD_CONNECTION:
								datashot.set_network_status(ENetworkStatus.UNSTABLE);
								break;
							case INVALID_DATA:
								datashot.set_network_status(ENetworkStatus.INVALID_DATA);
								break;
							default:
								datashot.set_network_status(ENetworkStatus.COMM_FAULT);
						}
					}

					// A controller that is not BY_CLIENT stores the datashot on the device and
					// forces the communicator to send. BY_CLIENT pushes the full measures straight
					// to the measures handler and stores nothing.
					if (EControllerType.BY_CLIENT != project.get_controller().get_type()) {
						device.set_datashot(datashot);
						if (null != root_inst.get_communicator())
							root_inst.get_communicator().force();
						else
							root_inst.log(ELogType.ERR, this.toString(), "Communicator is null");						
					}
					else {
						InformEventHandler me_handler = root_inst.get_me_handler();
						if (null != me_handler)
							me_handler.measures_event(device.get_id(), datashot.get_full_measures());
					}
				}				
			}	
			else if (l_instance instanceof GatewayInstance) {
				// Gateway events go back to that gateway's own instance, again only if it is the
				// registered object.
				Gateway gateway = project.get_gateway_by_uid(l_instance.get_uid());
				if ((null != gateway) && 
					(null != gateway.get_instance()) &&
					(gateway.get_instance() == l_instance))
					result = ((GatewayInstance)l_instance).event(this, l_packet);
			}
			
			return result;
		}

		@Override
		public boolean is_awake_necessary(String l_uid) {
			Device device = project.get_device_by_uid(l_uid);
			if (null != device) {
				Interrogator interrogator = device.get_interrogator();
				if (null != interrogator)
					return interrogator.is_awake_necessary(device);
			}

			return false;
		}

		@Override
		public void awake(String l_uid) {
			Device device = project.get_device_by_uid(l_uid);
			if (null != device) {
				Interrogator interrogator = device.get_interrogator();
				if (null != interrogator)
					interrogator.awake(device);
			}
		}

		@Override
		public void inquire_request(HashSet<Integer> l_addrs) {
			for (Device device: project.get_devices_by_parent_gateway(id)) {
				if (device.get_enabled()) {
					IfaceParam param = (null == device.get_iface_info()) ? null : device.get_iface_info().get_param_by_type(EParamType.BUS_ADDR);
					if (null != param) {
						if (null != param.get_value()) {
							try {
								if (l_addrs.contains(Integer.parseInt(param.get_value())))
									device.inquiry_request(false, true);
							}
							catch (Exception ex) {;}
						}
					}
				}
			}
		}

		@Override
		public Boolean is_exist(String l_uid, Integer l_device_id, String l_addr) {
			
		
			if (null != project) {
				if (null != project.get_device_by_uid(l_uid))
					return true;
				if (null != project.get_gateway_by_uid(l_uid))
					return true;
			
				if ((null != l_device_id) && (null != l_addr) && !l_addr.isEmpty()) {
					for (Device device: project.get_devices().values()) {
						if (device.get_type().get_device_id() == l_device_id) {
							IfaceParam iface_param = 
								(null == device.get_iface_info()) ? 
								null : 
								device.get_iface_info().get_param_by_type(EParamType.BUS_ADDR);
							// Addresses are compared as strings, so "017" does not match "17".
							if ((null != iface_param) && (l_addr.equals(iface_param.get_value())) )
								return true;
						}
					}
					for (Gateway gateway: project.get_gateways().values()) {
						if (gateway.get_type().get_device_id() == l_device_id) {
							IfaceParam iface_param = 
								(null == gateway.get_iface_info()) ? 
								null : 
								gateway.get_iface_info().get_param_by_type(EParamType.BUS_ADDR);
							if ((null != iface_param) && (l_addr.equals(iface_param.get_value())) )
								return true;
						}
					}				
				}	
				return false;
			}
			return null;		
		}
	};

	public Interrogator get_interrogator() {
		return interrogator;
	}

	@Override
	public void disable() {
		if (null != instance)
			try {
				instance.disable();
			} catch (Exception ex) {
				root_inst.log(ELogType.ERR, this.toString(), ex);
			}
	}

	/**
	 * The comment is appended in parentheses only when it is non-empty.
	 */
	public String toString() {
		return 
			this.getClass().getSimpleName() +
			"[" +
			Long.toString(id) +
			"]" +
			Utils.Short2Hex(vendor_id) +
			":" +
			Utils.Short2Hex(type.get_device_id()) +
			(comment.isEmpty() ? "" : " ("+ comment +")");
	}
}
