/*
 * Loads a service entry from a wObject tree, writes it back in the same keys, and manages the
 * service library instance made from its vendor and device ids. enable() creates that instance
 * and, unless the service is disabled, initialises it with the parameter map and the inner
 * handler; disable() undoes this. The handler is the instance's way back into the project: it
 * queues PnP orders, turns device packets into datashots, passes gateway packets on, wraps bridge
 * packets into orders, and looks up interrogators, interface detectors and gateways.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Packet;
import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.BridgeServiceInstance;
import c5277_interfaces.instances.DeviceEvInstance;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.data.InformEventHandler;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.p5277.controller.base.enums.EServiceType;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.orders.BridgeOrder;
import ru.p5277.controller.base.local.orders.PnPDevicesAddOrder;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Service extends ProjectItem<Project> {
	private   Long controller_serial;
	private final EServiceType type;
	private int device_id;	
	private int vendor_id;
	private String name; 
	private String comment; 
	private boolean disabled;
	private ProjectItemsContainer<Param> params; 
	private ServiceInstance instance;
	
	/**
	 * Inside the anonymous handler "this" means the handler, so this alias is what passes the
	 * Service itself to BridgeOrder.
	 */
	private Service _this					= this;
	
	/**
	 * Callback handed to the instance in enable(); devices and gateways are resolved by uid
	 * against the project each time.
	 */
	private ServiceHandler handler			= new ServiceHandler() {
		@Override
		public void attach(LinkedList<PnPInfo> l_pnp_infos) {
			// The PnP order is only queued; force() makes the communicator process the queue now.
			root_inst.get_communicator().add_order(new PnPDevicesAddOrder(root_inst, l_pnp_infos));
			root_inst.get_communicator().force();
		}

		@Override
		public void dettach(GatewayInstance l_parent_gi, Instance l_instance, Integer l_order_sn) {
		}

		@Override
		public EProcResult event(Instance l_instance, Packet l_packet) {
			// Stays REJECTED for unknown instance kinds, for instances that are not the project's
			// current one, and for every bridge packet.
			EProcResult result										= EProcResult.REJECTED;
		
			Device device;
			
			if (l_instance instanceof DeviceEvInstance) {
				device												= project.get_device_by_uid(l_instance.get_uid());
				// Only the exact object held by the device is accepted, so packets from a replaced
				// instance leave the datashot untouched.
				if (null!=device && null!=device.get_instance() && device.get_instance() == l_instance) {
					Datashot datashot								= new Datashot(root_inst);
					// The library fills the datashot's measures map and reports how parsing went.
					result											= ((DeviceEvInstance)l_instance).event(l_packet, datashot.get_measures());
					if (EProcResult.OK == result) {
						// A MODE measure set by the library wins; otherwise the device's
						// configured mode is recorded.
						if (null==datashot.get_measures().get(EIntMeasureType.MODE.get_id())) datashot.get_measures().put(EIntMeasureType.MODE.get_id(), device.get_mode().get_id()); 
						datashot.set_network_status(ENetworkStatus.OK);
					} else {
						// BAD_CONNECTION maps to UNSTABLE and INVALID_DATA to INVALID_DATA; every
						// other failure becomes COMM_FAULT.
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
				
					// BY_CLIENT controllers do not store the datashot on the device; the full
					// measures go to the measures handler, and nothing is sent if that handler is
					// null.
					if (EControllerType.BY_CLIENT != project.get_controller().get_type()) {
						device.set_datashot(datashot);
						root_inst.get_communicator().force();
					} else {
						InformEventHandler me_handler						= root_inst.get_me_handler();
						if (null != me_handler) me_handler.measures_event(device.get_id(), datashot.get_full_measures());
					}
				}
			} else if (l_instance instanceof GatewayInstance) {
				Gateway gateway											= project.get_gateway_by_uid(l_instance.get_uid());
				if (null != gateway && null != gateway.get_instance() && gateway.get_instance() == l_instance) 
					result												= ((GatewayInstance)l_instance).event(handler, l_packet);
			}
			else if (l_instance instanceof BridgeServiceInstance) {
				BridgeOrder bo											= null;
				// Sequence number carries hex session id, local port and sn separated by commas
				String[] prms											= ((String)l_packet.get_seq_num()).split(",");
				// Example: "1a,50,3" gives session 26, local port 80 and sn 3. Parsing sits
				// outside the try, so a malformed sequence number throws out of event.
				long ses_id												= Long.parseLong(prms[0], 16);
				int local_port											= Integer.parseInt(prms[1], 16);
				long sn													= Long.parseLong(prms[2], 16);
				try {
					// A packet without data marks the bridge link as closed rather than carrying a
					// datapacket.
					if (null == l_packet.get_data()) {
						bo												= new BridgeOrder(root_inst, ses_id, EControllerOrderType.BRIDGE_LINK_DEACTIVATED, _this, local_port);
					} else {
						bo												= new BridgeOrder(root_inst, ses_id, EControllerOrderType.BRIDGE_DATAPACKET, _this, local_port, sn, l_packet.get_data());
					}
				} catch (Exception ex) {
					root_inst.log(ELogType.ERR, ex);
				}
				root_inst.get_communicator().add_order(bo);
			}
			return result;
		}

		@Override
		public boolean is_awake_necessary(String l_uid) {
			// False when the device or its interrogator is missing; otherwise the interrogator
			// decides.
			Device device											= project.get_device_by_uid(l_uid);
			if (null != device) {
				Interrogator interrogator							= device.get_interrogator();
				if (null != interrogator) return interrogator.is_awake_necessary(device);
			}
			return false;
		}

		@Override
		public void awake(String l_uid) {
			Device device											= project.get_device_by_uid(l_uid);
			if (null != device) {
				Interrogator interrogator							= device.get_interrogator();
				if (null != interrogator) interrogator.awake(device);
			}
		}

		@Override
		public void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
			// Every detector registered for the interface type gets the handler; no detectors for
			// that type means nothing happens.
			HashSet<InterfaceDetector> ids							= project.get_controller().get_detectors().get(l_eit);
			if (null != ids) for (InterfaceDetector id:ids) {
				id.attach(l_idh, false);
			}
		}

		@Override
		public void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
			HashSet<InterfaceDetector> ids							= project.get_controller().get_detectors().get(l_eit);
			if (null != ids) for (InterfaceDetector id:ids) {
				id.dettach(l_idh);
			}
		}

		@Override
		public Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway) {
			// Library id puts the vendor in the high 16 bits: vendor 2, device 5 gives 0x20005.
			return root_inst.get_loader().create_instance(l_is_gateway ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY, (l_vendor_id << 16) + l_device_id, root_inst);
		}

		@Override
		public LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id) {
			
			// Reads the project from config, not the outer field, and returns null when none is
			// loaded.
			Project project											= root_inst.get_config().get_project();
			if (null == project) return null;
			LinkedList<GatewayInstance> result						= new LinkedList<>();
			for (Gateway gw:project.get_gateways().values()) {
				// A null vendor id matches all gateways; gateways without a loaded instance are
				// skipped.
				if ((null == l_vendor_id || gw.get_vendor_id()==l_vendor_id) && null != gw.get_instance()) result.add(gw.get_instance());
			}
			return result;
		}
		
	};

	
	/**
	 * Each key read here is written back by get_wobjs; params are parsed with this service as
	 * their parent.
	 */
	public Service(c5277_instance l_root_inst, Project l_project, wObject l_wobj) throws Exception {
		super(l_root_inst, l_project, l_wobj);
		controller_serial											= l_wobj.get(wDict.SERIAL).getLong();
		type														= EServiceType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
		device_id													= l_wobj.get(wDict.DEVICE_ID).getInteger();
		vendor_id													= l_wobj.get(wDict.VENDOR_ID).getInteger();
		name														= l_wobj.get(wDict.NAME).getString();
		comment														= l_wobj.get(wDict.COMMENT).getString();
		disabled													= l_wobj.get(wDict.DISABLED).getBoolean();
		params														= Param.parse_json(l_root_inst, l_wobj, this);
	}
	
    /**
     * Returns an empty container when the SERVICES key is absent; items are stored under their own
     * id.
     */
    static public ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, Project l_parent) throws Exception {
        ProjectItemsContainer<Service> result						= new ProjectItemsContainer<>(l_root_inst);
				
        if (l_wobj.contains(wDict.SERVICES)) for (wObject w_item: l_wobj.get(wDict.SERVICES).getItems()) {
            Service item											= new Service(l_root_inst, l_parent, w_item);
            result.put(item.get_id(), item);
        }
        return result;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        // Base fields come first, then the keys the constructor reads.
        wObject result							= super.get_wobjs();
		result.add(new wNumber(wDict.SERIAL, controller_serial));
		result.add(new wNumber(wDict.TYPE_ID, type.get_id()));	
		result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
		result.add(new wNumber(wDict.DEVICE_ID, device_id));
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
		result.add(new wNumber(wDict.DISABLED, disabled));
		wArray jparams							= new wArray(wDict.PARAMS);
		for (Param param: params.values()) jparams.add(param.get_wobjs());
		result.add(jparams);
		return result;
	}
	
	public void enable() {
		// Same id scheme as load_instance: vendor 1, device 3 gives 0x10003.
		instance										= (ServiceInstance)root_inst.get_loader().create_instance(EContentType.SERVICE_LIBRARY, vendor_id * 0x10000 + device_id, root_inst);
		// The instance is created even for a disabled service, but init runs only when it is
		// enabled; a missing library is logged and leaves instance null.
		if (null==instance) {
			root_inst.log(ELogType.ERR, toString()+" absent instance library");
		} else if (!disabled) try {
			instance.init(get_params_map(), handler);
		} catch (Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}
	}
	
	@Override
	public void disable() {
		// Mirrors enable(): only an instance that was loaded and initialised is disabled;
		// exceptions are logged, not thrown.
		if (null!=instance && !disabled) try {
			instance.disable();
		} catch (Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}
	}

	public ServiceInstance get_instance()			{return instance;}
	public Long get_controller_serial()				{return controller_serial;}
	public EServiceType get_type()					{return type;}
	public String get_name()						{return name;}
	public String get_comment()						{return comment;}
	public boolean is_disabled()					{return disabled;}
	public ProjectItemsContainer<Param> get_params(){return params;}
	/**
	 * Returns the first parameter with that type id, or null when none has it.
	 */
	public Param get_param_by_type(EParamType l_type){
		Param result								= null;
		for (Param param:params.values()) if (param.get_type_id() == l_type.get_id()) {
			result									= param;
			break;
		}
			
		return result;
	}
	
	public HashMap<Integer, String> get_params_map(){
		// Example: subtype 3 and type 7 give key 0x03000007, while a parameter with no subtype
		// uses just 7. Parameters that produce the same key overwrite each other.
		HashMap<Integer, String> result				= new HashMap<>();
		// Key: subtype (if any) in the high byte, type id in the low bits
		for (Param param:params.values()) result.put((null==param.get_subtype_id() ? param.get_type_id() : ((param.get_subtype_id().intValue()<<24) | param.get_type_id())), param.get_value());
		return result;
	}
	
	public int get_vendor_id()						{return vendor_id;}
	public int get_device_id()						{return device_id;}

	public void set_name(String l_name)				{name=l_name;}
	public void set_comment(String l_comment)		{comment=l_comment;}

	@Override
	public boolean equals(ProjectItem l_old_obj) throws Exception {
		boolean equal								= true;
		Service old_obj								= (Service)l_old_obj;
		if (null!=old_obj) {
			equal									&= disabled == old_obj.is_disabled();
			equal									&= type == old_obj.get_type() && vendor_id == old_obj.get_vendor_id() && device_id == old_obj.get_device_id();
			// Serials match when both are null or both hold the same long value.
			equal									&= (null == controller_serial && null == old_obj.get_controller_serial()) || (null != controller_serial && null != old_obj.get_controller_serial() && controller_serial.longValue() == old_obj.get_controller_serial().longValue());
			equal									&= params.equals(old_obj.get_params());
		} else {
			equal									= false;
		}
		
		if (equal) {
			old_obj.set_name(name);
			old_obj.set_comment(comment);
		}
			
		return equal;
	}

	@Override
	public String toString() {
		// Output has the form "Service[id], type, name(comment)".
		return getClass().getSimpleName() + "[" + Long.toString(get_id()) + "], " + type.toString() + ", " + name + "(" + comment + ")";
	}

}
