/*
 * Represents the local controller. get_instance builds it from a wObject, choosing a model
 * subclass by type id, and get_wobjs serializes it back. It owns the interrogators that poll
 * devices, keyed by a unique interface string built from the controller interface and its
 * parameter values, plus a second map from gateway UID to interrogator so that gateways can find a
 * shared one. The add_interrogator variants create, start and register interrogators and
 * initialize gateways with them; remove_interrogator and disable take them down. Interface
 * detectors are grouped by interface type, started by enable and stopped by disable. Logging
 * settings are pushed to the root log at construction and in set_logging.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EGPIOMode;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.ControllerInstance;
import c5277_interfaces.instances.ServiceInstance;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Interrogator;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.enums.ELogLevel;
import ru.p5277.controller.base.local.interfaces.RealInterface;
import ru.p5277.controller.base.local.interfaces.ServerBridge;
import ru.p5277.controller.base.local.interfaces.TCP_IP;
import ru.p5277.controller.base.local.interfaces.UDP_IP;
import ru.p5277.controller.base.local.interfaces.USB;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.p5277.controller.base.local.models.ByClient;
import ru.p5277.controller.base.local.models.Cloud;
import ru.p5277.controller.base.local.models.MobileDevice;
import ru.p5277.controller.base.local.models.NanoPi;
import ru.p5277.controller.base.local.models.OrangePi;
import ru.p5277.controller.base.local.models.PC;
import ru.p5277.controller.base.local.models.RaspberryPi;
import ru.pp.w5277c.wprot.wBytes;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Controller extends ControllerInstance {

    protected c5277_instance root_inst;
    protected Long serial;
    protected EControllerType type = EControllerType.RELEASED;
    protected String comment = "";
    protected boolean logging;
    /**
     * Interrogators keyed by their unique interface key, for example "T:a:b" for an interface
     * printing as T with parameter values a and b.
     */
    protected HashMap<String, Interrogator> interrogators = new HashMap<>();
    /**
     * Index from gateway UID to the interrogator serving that gateway; several UIDs may point to
     * one interrogator, and remove_interrogator clears all of them.
     */
    private HashMap<String, Interrogator> interrogators_by_gateway_uid = new HashMap<>();
    /**
     * Detectors grouped by interface type. enable starts them and disable stops them, so the sets
     * must be filled before enable is called.
     */
    protected final HashMap<EInterfaceType, HashSet<InterfaceDetector>> detectors = new HashMap<>();

    private byte[] license = null;

    /**
     * Defaults for a controller created without a stored description: no serial, RELEASED type,
     * empty comment and remote logging off.
     */
    public Controller(c5277_instance l_root_inst) {
        super(l_root_inst.get_log(), l_root_inst.get_time_delta());
        root_inst = l_root_inst;
        serial = null;
        type = EControllerType.RELEASED;
        comment = "";
        logging = false;
        license = null;
        root_inst.get_log().set_remote_logging(logging);
    }

    /**
     * Optional keys keep their defaults when absent. The serial and the type id must be present,
     * since they are read unconditionally.
     */
    public Controller(c5277_instance l_inst, wObject l_wobj) {
        super(l_inst.get_log(), l_inst.get_time_delta());
        root_inst = l_inst;
        serial = l_wobj.get(wDict.SERIAL).getLong();
        type = EControllerType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        if (l_wobj.contains(wDict.COMMENT)) {
            comment = l_wobj.get(wDict.COMMENT).getString();
        }
        if (l_wobj.contains(wDict.LOGGING)) {
            logging = l_wobj.get(wDict.LOGGING).getBoolean();
        }
        if (l_wobj.contains(wDict.LOG_LEVEL)) {
            // The log level changes only when it differs from the current one, so the warning is
            // logged only for a real change.
            ELogLevel old_ell = root_inst.get_log().get_level();
            ELogLevel new_ell = ELogLevel.fromInt(l_wobj.get(wDict.LOG_LEVEL).getInteger());
            if (old_ell != new_ell) {
                root_inst.log(ELogType.WRN, "Log level: " + new_ell);
                root_inst.get_log().set_level(new_ell);
            }
        }
        if (l_wobj.contains(wDict.LICENSE)) {
            license = l_wobj.get(wDict.LICENSE).getBytes();
        }
        // Remote logging is applied last, so the root log reflects the value read from the object,
        // or false by default.
        root_inst.get_log().set_remote_logging(logging);
    }

    /**
     * Returns null, after logging an error, when the root instance restricts the controller type
     * and this type differs. Types that share a model class (the NanoPi and OrangePi variants)
     * pass the concrete type to it; an unlisted type gives null.
     */
    public static Controller get_instance(c5277_instance l_inst, wObject l_wobj) throws Exception {
        EControllerType type = EControllerType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        if ((null != l_inst.get_allowed_type()) && (type != l_inst.get_allowed_type())) {
            l_inst.log(ELogType.ERR, "Not allowed controller type, got:" + type.toString() + ", expected:" + l_inst.get_allowed_type());
            return null;
        }
        switch (type) {
            case RELEASED:
                return new Controller(l_inst, l_wobj);
            case PC:
                return new PC(l_inst, l_wobj);
            case CLOUD:
                return new Cloud(l_inst, l_wobj);
            case NANOPI_NEO:
            case NANOPI_DUO:
                return new NanoPi(l_inst, type, l_wobj);
            case ORANGEPI_ZERO:
            case ORANGEPI_PC:
            case ORANGEPI_PC_PLUS:
                return new OrangePi(l_inst, type, l_wobj);
            case RASPBERRY_PI_V2:
                return new RaspberryPi(l_inst, type, l_wobj);
            case MOBILE_DEVICE:
                return new MobileDevice(l_inst, l_wobj);
            case BY_CLIENT:
                return new ByClient(l_inst, l_wobj);
            default:
                return null;
        }
    }

    /**
     * Equality here means only the same controller type. When the types differ and this controller
     * is not RELEASED, its comment and logging setting are copied onto the old controller.
     */
    public boolean equals(Controller l_old_controller) {
        boolean equal = true;
        equal &= (type == l_old_controller.get_type());
        if (!equal && (EControllerType.RELEASED != type)) {
            l_old_controller.set_comment(comment);
            l_old_controller.set_logging(logging);
        }
        return equal;
    }

    public wObject get_wobjs() throws UnsupportedEncodingException {
        return get_wobjs(false);
    }

    /**
     * The license is included only when requested, so the plain get_wobjs() leaves it out.
     * TIMESTAMP is the project's timestamp, or 0 when no project is loaded.
     */
    public wObject get_wobjs(boolean l_with_license) throws UnsupportedEncodingException {
        wObject result = new wObject();
        result.add(new wNumber(wDict.SERIAL, serial));
        result.add(new wNumber(wDict.TYPE_ID, type.get_id()));
        result.add(new wString(wDict.COMMENT, comment));
        result.add(new wNumber(wDict.START, root_inst.get_start_timestamp()));
        result.add(new wNumber(wDict.TIMESTAMP, (null == root_inst.get_config().get_project()) ? 0 : root_inst.get_config().get_project().get_timestamp()));
        if (l_with_license) {
            result.add(new wBytes(wDict.LICENSE, license));
        }
        result.add(new wNumber(wDict.LOGGING, logging));
        return result;
    }

    public void enable() {
        for (HashSet<InterfaceDetector> ids : detectors.values()) {
            for (InterfaceDetector id : ids) {
                id.start();
            }
        }
    }

    @Override
    public void disable() {
        // Failures in the parent disable are logged so that the detectors and interrogators below
        // are still shut down.
        try {
            super.disable();
        } catch (Exception ex) {
            inst.log(ex);
        }
        for (HashSet<InterfaceDetector> ids : detectors.values()) {
            for (InterfaceDetector id : ids) {
                // Each detector is stopped in its own try block, so one failing detector does not
                // leave the rest running.
                try {
                    id.disable();
                } catch (Exception ex) {
                    inst.log(ELogType.ERR, ex);
                }
            }
        }

        // Iterates over a copy of the keys, so changes to the map during the loop do not break
        // iteration; both maps are cleared afterwards.
        for (String key : new LinkedList<>(interrogators.keySet())) {
            interrogators.get(key).disable();
        }
        interrogators_by_gateway_uid.clear();
        interrogators.clear();
    }

    /**
     * Returns the interrogator only when it was newly created for this key, and null when one
     * already existed. In both cases every given gateway UID is mapped to the interrogator, and
     * any gateway in the project with that UID is initialized with it. An interrogator created
     * here is not started.
     */
    public Interrogator add_interrogator(String l_uniq_iface_info, RealInterface l_real_iface, HashSet<String> l_gateway_uids) {
        Interrogator result = null;
        Interrogator interrogator = interrogators.get(l_uniq_iface_info);
        if (null == interrogator) {
            interrogator = new Interrogator(root_inst, l_uniq_iface_info, l_real_iface);
            interrogators.put(l_uniq_iface_info, interrogator);
            result = interrogator;
        }
        if (null != l_gateway_uids) {
            for (String gateway_uid : l_gateway_uids) {
                interrogators_by_gateway_uid.put(gateway_uid, interrogator);
                Gateway gateway = root_inst.get_config().get_project().get_gateway_by_uid(gateway_uid);
                if (null != gateway) {
                    gateway.init(interrogator);
                }
            }
        }
        return result;
    }

    /**
     * Also drops every gateway-UID entry that refers to the removed instance, matched by identity.
     * It loops over a copy of the keys because entries are removed during the loop.
     */
    public Interrogator remove_interrogator(String l_iface_id) {
        Interrogator interrogator = interrogators.remove(l_iface_id);
        if (null != interrogator) {
            for (String gateway_uid : new ArrayList<>(interrogators_by_gateway_uid.keySet())) {
                Interrogator tmp = interrogators_by_gateway_uid.get(gateway_uid);
                if ((null != tmp) && (tmp == interrogator)) {
                    interrogators_by_gateway_uid.remove(gateway_uid);
                }
            }
        }
        return interrogator;
    }

    public Interrogator get_interrogator_by_gateway_uid(String l_gateway_uid) {
        return interrogators_by_gateway_uid.get(l_gateway_uid);
    }

    /**
     * Looks up the controller interface that owns the root gateway and builds the unique key from
     * it and the gateway's interface parameters. It returns null when the interface is unknown or
     * the real interface fails to initialize.
     */
    public Interrogator add_interrogator(Gateway l_root_gateway) {
        CntrInterface oiface = root_inst.get_config().get_project().get_controller_ifaces().get(l_root_gateway.get_owner_iface_id());
        if (null != oiface) {
            int[] upt_ids = oiface.get_upt_ids();
            StringBuilder uniq_key = new StringBuilder();
            uniq_key.append(oiface.toString());
            if (null != upt_ids) {
                for (int upt_id : upt_ids) {
                    // Only the parameter ids listed by the controller interface go into the key; a
                    // missing value is logged and skipped, which shortens the key.
                    String param_value = l_root_gateway.get_iface_info().get_params_map().get(upt_id);
                    if (null != param_value) {
                        uniq_key.append(":");
                        uniq_key.append(param_value);
                    } else {
                        inst.log(ELogType.ERR, toString(), "absent upt id:" + Integer.toString(upt_id) + " for iface:" + oiface.toString());
                    }
                }
            }
            Interrogator interrogator = interrogators.get(uniq_key.toString());
            if (null == interrogator) {
                RealInterface real_iface = get_real_iface(oiface.get_type(), oiface.get_num());
                // A null real interface counts as UNSUPPORTED, so no interrogator is created for
                // interface types that get_real_iface cannot build.
                EProcResult epr = (null == real_iface) ? EProcResult.UNSUPPORTED : real_iface.init(l_root_gateway.get_iface_info().get_params_map());
                if (EProcResult.OK == epr) {
                    interrogator = new Interrogator(root_inst, uniq_key.toString(), real_iface);
                    interrogators.put(uniq_key.toString(), interrogator);
                    // The gateway is initialized before start(), so the interrogator already has
                    // the gateway when it begins running.
                    l_root_gateway.init(interrogator);
                    interrogator.start();
                }
            } else if (!l_root_gateway.is_initialized()) {
                l_root_gateway.init(interrogator);
            }
            return interrogator;
        } else {
            inst.log(ELogType.ERR, toString(), "unsupported controller's interface, out_iface_id:" + Long.toString(l_root_gateway.get_owner_iface_id()));
            return null;
        }

    }

    /**
     * If the interface, its info or the real interface is null, every such call shares the single
     * key "NO_IFACE", and the interrogator is built with 4 as its last argument instead of 1.
     */
    public Interrogator add_interrogator(CntrInterface l_oiface, InterfaceInfo l_iface_info, RealInterface l_real_iface) {
        int[] upt_ids = null;
        StringBuilder uniq_key = new StringBuilder();
        boolean no_iface = false;
        if ((null == l_oiface) || (null == l_iface_info) || (null == l_real_iface)) {
            uniq_key.append("NO_IFACE");
            no_iface = true;
        } else {
            upt_ids = l_oiface.get_upt_ids();
            uniq_key.append(l_oiface.toString());
            if (null != upt_ids) {
                for (int upt_id : upt_ids) {
                    String param_value = l_iface_info.get_params_map().get(upt_id);
                    if (null != param_value) {
                        uniq_key.append(":");
                        uniq_key.append(param_value);
                    } else {
                        inst.log(ELogType.ERR, toString(), "absent upt id:" + Integer.toString(upt_id) + " for iface:" + l_oiface.toString());
                    }
                }
            }
        }
        Interrogator interrogator = null;
        // With no real interface nothing is initialized and the step counts as OK; otherwise init
        // gets the parameter map, or null when there is no interface info. Only an OK result leads
        // to a lookup or creation.
        EProcResult epr = (null == l_real_iface) ? EProcResult.OK : l_real_iface.init((null == l_iface_info) ? null : l_iface_info.get_params_map());
        if (EProcResult.OK == epr) {
            interrogator = interrogators.get(uniq_key.toString());
            if (null == interrogator) {
                // A new interrogator is registered before it is started; an existing one is
                // returned as it is, without restarting it.
                interrogator = new Interrogator(root_inst, uniq_key.toString(), l_real_iface, no_iface ? 4 : 1);
                interrogators.put(uniq_key.toString(), interrogator);
                interrogator.start();
            }
        }
        return interrogator;
    }

    /**
     * Builds a fresh interface object for USB, UDP, TCP and, unless the controller is BY_CLIENT,
     * the server bridge. The number argument is ignored. Any other type, or a constructor that
     * throws, gives null after the error is logged.
     */
    public RealInterface get_real_iface(EInterfaceType l_type, Integer l_iface_num) {
        RealInterface result = null;
        try {
            switch (l_type) {
                case USB:
                    return new USB(root_inst);
                case UDP_IP:
                    return new UDP_IP(root_inst);
                case TCP_IP:
                    return new TCP_IP(root_inst);
                case SERVER_BRIDGE:
                    if (EControllerType.BY_CLIENT != type) {
                        return new ServerBridge(root_inst);
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            inst.log(ELogType.ERR, ex);
        }
        return result;
    }

    /**
     * A null vendor or device id matches every service. Services without an instance are skipped,
     * and the services are copied into a list before the loop.
     */
    public LinkedList<ServiceInstance> get_service_instances(Integer l_vendor_id, Integer l_device_id) {
        LinkedList<ServiceInstance> result = new LinkedList<>();
        for (Service service : new LinkedList<>(root_inst.get_config().get_project().get_services().values())) {
            if (
                            ((null == l_vendor_id) || (service.get_vendor_id() == l_vendor_id)) &&
                            ((null == l_device_id) || (service.get_device_id() == l_device_id))
            ) {
                ServiceInstance si = service.get_instance();
                if (null != si) {
                    result.add(si);
                }
            }
        }
        return result;
    }

    public HashMap<EInterfaceType, HashSet<InterfaceDetector>> get_detectors() {
        return detectors;
    }

    public Long get_serial() {
        return serial;
    }

    public String get_comment() {
        return comment;
    }

    public void set_comment(String l_comment) {
        comment = l_comment;
    }

    /**
     * Reports the value last set here or read at construction, not the state held in the log
     * object.
     */
    public boolean is_loging() {
        return logging;
    }

    /**
     * Stores the flag and applies it to the root log at once, so remote logging follows the
     * setting without a restart.
     */
    public void set_logging(boolean l_logging) {
        logging = l_logging;
        root_inst.get_log().set_remote_logging(l_logging);
    }

    public EControllerType get_type() {
        return type;
    }

    public byte[] get_license() {
        return license;
    }

    public void set_license(byte[] l_license) {
        license = l_license;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }

    /**
     * The base controller does not support polling, commands or info; each of these three calls
     * throws UnsupportedOperationException.
     */
    @Override
    public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_param) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * In the base controller the GPIO calls do nothing: open and close return UNSUPPORTED, set is
     * a no-op and get returns false.
     */
    public EProcResult gpio_open(int l_num, EGPIOMode l_mode) {
        return EProcResult.UNSUPPORTED;
    }

    public void gpio_set(int l_num, boolean l_state) {
    }

    public boolean gpio_get(int l_num) {
        return false;
    }

    public EProcResult gpio_close(int l_num) {
        return EProcResult.UNSUPPORTED;
    }

}
