/*
 * Base for project items that hang off a gateway or an interface. The constructor loads ids,
 * comment, gateway link, interface info and parameters from a wObject, and get_wobjs writes them
 * back under the same keys. Device operations (configuration, info, restart, resets, discovery,
 * firmware update) are passed on to the shared instance field, which starts as null; while it is
 * null they answer UNSUPPORTED. add_order climbs to the top gateway of the chain, finds or creates
 * the controller's interrogator for it, initializes this item if needed and queues the order
 * there.
 */
package ru.p5277.controller.base.local;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public abstract class CommonDevice extends ProjectItem<Project> {

    protected int device_id;
    protected int vendor_id;
    protected String comment;
    /**
     * Null when the item has no parent gateway; add_order and get_parent_gateway both branch on
     * this.
     */
    protected Long gateway_id;
    protected Integer owner_iface_id = null;
    protected InterfaceInfo iface_info = null;
    protected Interface iface = null;
    /**
     * Parameters owned by this item, parsed in the constructor with this item as their owner.
     */
    protected ProjectItemsContainer<Param> params;
    /**
     * Copied once from the UID parameter at construction; stays null if there is no such
     * parameter.
     */
    protected String uid = null;

    /**
     * Protected state for subclasses; the shown code reads initialization through is_initialized()
     * rather than this field.
     */
    protected boolean initialized = false;

    /**
     * Target of all delegated device operations; any call made while it is null returns
     * UNSUPPORTED without touching the device.
     */
    protected Instance instance = null;

    public CommonDevice(c5277_instance l_root_inst, Project l_project, wObject l_wobj) throws Exception {
        super(l_root_inst, l_project, l_wobj);
        vendor_id = l_wobj.get(wDict.VENDOR_ID).getInteger();
        device_id = l_wobj.get(wDict.DEVICE_ID).getInteger();
        gateway_id = l_wobj.get(wDict.GATEWAY_ID).getLong();
        comment = l_wobj.get(wDict.COMMENT).getString();
        owner_iface_id = l_wobj.get(wDict.OWNER_IFACE_ID).getInteger();
        if (l_wobj.contains(wDict.IFACE)) {
            iface_info = new InterfaceInfo(l_root_inst, l_wobj.get(wDict.IFACE));
        }
        // Params must be parsed before the UID lookup on the next line, because get_param_by_type
        // walks this container.
        params = Param.parse_json(l_root_inst, l_wobj, this);
        Param tmp = get_param_by_type(EParamType.UID);
        uid = (null == tmp) ? null : tmp.get_value();
    }

    public abstract boolean is_initialized();

    /**
     * Subclasses decide how two project items compare; it declares throws Exception, so callers
     * must handle failures.
     */
    @Override
    public abstract boolean equals(ProjectItem l_other) throws Exception;

    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = super.get_wobjs();
        result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
        result.add(new wNumber(wDict.DEVICE_ID, device_id));
        result.add(new wString(wDict.COMMENT, comment));
        result.add(new wNumber(wDict.GATEWAY_ID, gateway_id));
        result.add(new wNumber(wDict.OWNER_IFACE_ID, owner_iface_id));
        if (null != iface_info) {
            // The interface object is re-tagged with the IFACE key so that the constructor finds
            // it under the same key when reading it back.
            wObject w_iface = iface_info.get_wobjs();
            w_iface.set_id(wDict.IFACE);
            result.add(w_iface);
        }
        wArray w_params = new wArray(wDict.PARAMS);
        // Parameters are written in the container's iteration order, each serialized by its own
        // get_wobjs.
        for (Param param : params.values()) {
            w_params.add(param.get_wobjs());
        }
        result.add(w_params);
        return result;
    }

    public int get_vendor_id() {
        return vendor_id;
    }

    public int get_device_id() {
        return device_id;
    }

    public String get_uid() {
        return uid;
    }

    public void set_comment(String l_comment) {
        comment = l_comment;
    }

    public Integer get_owner_iface_id() {
        return owner_iface_id;
    }

    public InterfaceInfo get_iface_info() {
        return iface_info;
    }

    public Long get_parent_gateway_id() {
        return gateway_id;
    }

    public void set_parent_gateway_id(Long l_gateway_id) {
        gateway_id = l_gateway_id;
    }

    public Gateway get_parent_gateway() {
        return (null == gateway_id) ? null : project.get_gateway(gateway_id);
    }

    /**
     * Logs the request, then forwards the records, addressing mode and language to the instance,
     * whose result is returned unchanged; the methods below follow the same pattern.
     */
    public EProcResult get_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " get configuration");
        if (null != instance) {
            result = instance.get_configuration(l_crs, l_uid_addressing, l_lang);
        }
        return result;
    }

    public EProcResult set_configuration(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " set configuration");
        if (null != instance) {
            result = instance.set_configuration(l_crs, l_uid_addressing, l_lang);
        }
        return result;
    }

    public EProcResult get_info(DeviceInfo l_di, boolean l_uid_addressing) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " get info");
        if (null != instance) {
            result = instance.info(l_di, l_uid_addressing);
        }
        return result;
    }

    public EProcResult restart(boolean l_uid_addressing) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " restart");
        if (null != instance) {
            result = instance.restart(l_uid_addressing);
        }
        return result;
    }

    public EProcResult reset(boolean l_uid_addressing) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " reset");
        if (null != instance) {
            result = instance.reset(l_uid_addressing);
        }
        return result;
    }

    public EProcResult full_reset(boolean l_uid_addressing) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " hard reset");
        if (null != instance) {
            result = instance.full_reset(l_uid_addressing);
        }
        return result;
    }

    /**
     * Requires the instance to be a DeviceInstance, because discovery is only reached through that
     * cast.
     */
    public EProcResult discovery(HashMap<Integer, ConfigurationRecord> l_crs, boolean l_uid_addressing, ELang l_lang) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " get configuration");
        if (null != instance) {
            result = ((DeviceInstance)instance).discovery(l_crs, l_uid_addressing, l_lang);
        }
        return result;
    }

    public ProjectItemsContainer<Param> get_params() {
        return params;
    }

    /**
     * Returns the first parameter whose type id matches, ignoring any subtype, or null when none
     * matches.
     */
    public Param get_param_by_type(EParamType l_type) {
        Param result = null;
        for (Param param : params.values()) {
            if (param.get_type_id() == l_type.get_id()) {
                result = param;
                break;
            }
        }
        return result;
    }

    /**
     * Builds a key-to-value map of all parameters, for example as the input to interface init.
     * With subtype 2 and type 5 the key is (2 << 24) | 5 = 33554437; a parameter with no subtype
     * is keyed by its type id alone. Parameters that share a key overwrite each other, and the
     * last one wins.
     */
    public HashMap<Integer, String> get_params_map() {
        HashMap<Integer, String> result = new HashMap<>();
        for (Param param : params.values()) {
            // the subtype, if any, goes into the high byte of the key
            result.put((null == param.get_subtype_id()) ? param.get_type_id() : (param.get_subtype_id() << 24) | param.get_type_id(), param.get_value());
        }
        return result;
    }

    /**
     * Queues an order and returns IN_ORDER only if an interrogator was found and this item is
     * initialized afterwards; every other path returns REJECTED.
     */
    public EProcResult add_order(Order l_order) {
        EProcResult result = EProcResult.REJECTED;
        Gateway root_gateway = (null == gateway_id) ? null : project.get_gateway(gateway_id);
        if (null != root_gateway) {
            // Walks parent links up to the top gateway, because interrogators belong to the
            // gateway that is attached directly to a controller interface.
            while (null != root_gateway.get_parent_gateway()) {
                root_gateway = root_gateway.get_parent_gateway();
            }
            Interrogator interrogator = null;
            // An interrogator already registered for the top gateway's UID is reused, so devices
            // behind the same gateway share one queue.
            if ((null != root_gateway) && (null != root_gateway.get_uid())) {
                interrogator = project.get_controller().get_interrogator_by_gateway_uid(root_gateway.get_uid());
            }
            if (null == interrogator) {
                // With no registered interrogator, the controller builds one from the gateway's
                // owner interface; this can still give null, and then the order is rejected.
                interrogator = project.get_controller().add_interrogator(root_gateway);
            }
            if (null != interrogator) {
                // Lazy initialization: a Device initializes itself, otherwise this item is cast to
                // Gateway and initialized with the interrogator. The state is checked again
                // afterwards because initialization may fail.
                if (!is_initialized()) {
                    if (this instanceof Device) {
                        ((Device) this).init();
                    } else {
                        ((Gateway) this).init(interrogator);
                    }
                }
                if (is_initialized()) {
                    result = EProcResult.IN_ORDER;
                    interrogator.add_order(l_order);
                }
            }
        } else if (this instanceof Device) {
            if (!is_initialized()) {
                ((Device) this).init();
            }
            Interrogator interrogator = ((Device) this).get_interrogator();
            if (is_initialized() && (null != interrogator)) {
                result = EProcResult.IN_ORDER;
                interrogator.add_order(l_order);
            }
        }
        return result;
    }

    /**
     * Unlike the other delegated calls, exceptions thrown by the instance are logged and turned
     * into FAULT instead of propagating.
     */
    public EProcResult fw_update(byte[] l_fw_data, byte[] l_crc, Instance.ProgressHandler l_ph) {
        EProcResult result = EProcResult.UNSUPPORTED;
        root_inst.log(ELogType.ERR, toString(), " fw update");
        if (null != instance) {
            try {
                result = instance.fw_update(l_fw_data, l_crc, l_ph);
            } catch (Exception ex) {
                root_inst.log(ELogType.ERR, ex);
                result = EProcResult.FAULT;
            }
        }
        return result;
    }
}
