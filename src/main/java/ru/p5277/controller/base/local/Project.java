/*
 * Builds a project's in-memory model from a wObject tree and runs it. The constructor loads
 * catalogs of interfaces and types, the controller, gateways, locations and services, and
 * get_wobjs writes the same tree back. equals(Project) diffs a freshly parsed project against the
 * running one, disabling items that vanished and, on a match, reusing the old catalogs. enable()
 * caps devices by licence and starts a timer whose first tick switches services, locations and the
 * controller on and whose every tick polls locations; disable() tears this down. enable, disable
 * and the timer's switch-on step share the project's monitor, and the busy flag marks these
 * transitions.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.database.CntrInterface;
import ru.p5277.controller.base.database.DeviceType;
import ru.p5277.controller.base.database.GatewayInterface;
import ru.p5277.controller.base.database.GatewayType;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Project extends ProjectItem<Project> {
    private static final long PNPDS_TIMEOUT = 3000;
    /**
     * Number of devices, counted by ascending id, that stay unlimited when the configuration
     * reports a limit; see enable().
     */
    private final int LIMIT = 16;
    /**
     * The catalogs are keyed by the int form of each entry's id; each stays empty when the source
     * lacks its key.
     */
    private Map<Integer, CntrInterface> controller_ifaces = new HashMap<>();
    private Map<Integer, GatewayInterface> gateway_ifaces = new HashMap<>();
    private Map<Integer, GatewayType> gw_types = new HashMap<>();
    private Map<Integer, DeviceType> dev_types = new HashMap<>();
    /**
     * Zero until loaded, only raised by set_timestamp, and reset to zero by disable(); toString
     * treats a negative value as locally modified.
     */
    private long timestamp = 0;
    private Controller controller;
    private ProjectItemsContainer<Gateway> gateways;
    private ProjectItemsContainer<Location> locations;
    private ProjectItemsContainer<Service> services;
    private LinkedList<UserGroup> user_groups = new LinkedList<UserGroup>();
    private LinkedList<User> users = new LinkedList<User>();
    private int expiration_time = 3;
    /**
     * Set by the first timer tick after enable() and cleared by disable(); inquiry_request does
     * nothing while it is false.
     */
    private boolean enabled = false;
    /**
     * Uid lookups filled during parsing and by add_device, read by get_gateway_by_uid and
     * get_device_by_uid.
     */
    private HashMap<String, Gateway> gateways_by_uid = new HashMap<>();
    private HashMap<String, Device> devices_by_uid = new HashMap<>();
    /**
     * Non-null only between enable() and disable(); both methods and the timer task test it to
     * decide whether to act.
     */
    private Timer inquiry_timer;
    /**
     * True from the start of enable() until the next timer tick finishes, and for the duration of
     * disable(); read through is_busy.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);

    public Project(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
        super(l_root_inst, null, l_wobj);
        // Without TIMESTAMP nothing else is read: the catalogs stay empty and controller,
        // gateways, locations and services stay null.
        if (l_wobj.contains(wDict.TIMESTAMP)) {
            timestamp = l_wobj.get(wDict.TIMESTAMP).getLong();
            if (l_wobj.contains(wDict.EXP_TIME)) {
                expiration_time = l_wobj.get(wDict.EXP_TIME).getInteger();
            }
            // Entries sharing an id overwrite each other, so the last one in the array is kept.
            controller_ifaces = new HashMap<Integer, CntrInterface>();
            if (l_wobj.contains(wDict.CNTR_IFACES)) {
                wObject w_oifaces = l_wobj.get(wDict.CNTR_IFACES);
                if (null != w_oifaces) {
                    for (wObject joiface : w_oifaces.getItems()) {
                        CntrInterface iface = new CntrInterface(joiface);
                        controller_ifaces.put((int) iface.get_id(), iface);
                    }
                }
            }
            gateway_ifaces = new HashMap<Integer, GatewayInterface>();
            if (l_wobj.contains(wDict.GW_IFACES)) {
                wObject w_ifaces = l_wobj.get(wDict.GW_IFACES);
                if (null != w_ifaces) {
                    gateway_ifaces = new HashMap<Integer, GatewayInterface>();
                    for (wObject w_iface : w_ifaces.getItems()) {
                        GatewayInterface iface = new GatewayInterface(w_iface);
                        gateway_ifaces.put((int) iface.get_id(), iface);
                    }
                }
            }
            gw_types = new HashMap<Integer, GatewayType>();
            if (l_wobj.contains(wDict.GW_TYPES)) {
                wObject w_types = l_wobj.get(wDict.GW_TYPES);
                if (null != w_types) {
                    gw_types = new HashMap<Integer, GatewayType>();
                    for (wObject w_type : w_types.getItems()) {
                        GatewayType type = new GatewayType(w_type);
                        gw_types.put((int) type.get_id(), type);
                    }
                }
            }
            dev_types = new HashMap<Integer, DeviceType>();
            if (l_wobj.contains(wDict.DEVICE_TYPES)) {
                wObject w_types = l_wobj.get(wDict.DEVICE_TYPES);
                if (null != w_types) {
                    dev_types = new HashMap<Integer, DeviceType>();
                    for (wObject w_type : w_types.getItems()) {
                        DeviceType type = new DeviceType(w_type);
                        dev_types.put((int) type.get_id(), type);
                    }
                }
            }

            // A missing CONTROLLER entry yields a controller built from the root instance alone.
            if (l_wobj.contains(wDict.CONTROLLER)) {
                controller = Controller.get_instance(l_root_inst, l_wobj.get(wDict.CONTROLLER));
            } else {
                controller = new Controller(l_root_inst);
            }

            // Each parse receives this project as parent; gateways and locations also fill the uid
            // lookup maps.
            gateways = Gateway.parse(root_inst, l_wobj, this, gateways_by_uid);

            locations = Location.parse(l_root_inst, l_wobj, this, devices_by_uid);

            services = Service.parse(l_root_inst, l_wobj, this);
        }
    }

    /**
     * Each &= evaluates its right side even after a mismatch, so every container diff still runs,
     * logging changes and disabling old items that no longer exist. The controller counts as equal
     * only when both projects have one. When everything matches, this project takes over the old
     * project's interface and type maps by reference.
     */
    public boolean equals(Project l_old_project) throws Exception {
        boolean equal = true;
        if (null != l_old_project) {
            equal &= null != controller && null != l_old_project.get_controller() && controller.equals(l_old_project.get_controller());
            equal &= gateways.equals(l_old_project.gateways);
            equal &= locations.equals(l_old_project.get_locations());
            equal &= services.equals(l_old_project.get_services());

        } else {
            equal = false;
        }

        if (equal) {
            controller_ifaces = l_old_project.get_controller_ifaces();
            gateway_ifaces = l_old_project.get_gateway_ifaces();
            gw_types = l_old_project.get_gw_types();
            dev_types = l_old_project.get_dev_types();
        }
        return equal;
    }

    /**
     * A null location id or an unknown location silently drops the device; otherwise the location
     * adds it and registers its uid in devices_by_uid.
     */
    public void add_device(Long l_Location_id, wObject l_w_device) {
        if (null != l_Location_id) {
            Location location = locations.get(l_Location_id);
            if (null != location) {
                location.add_device(l_w_device, devices_by_uid);
            }
        }
    }

    public HashMap<Location, HashMap<Device, Datashot>> get_datashots() {
        HashMap<Location, HashMap<Device, Datashot>> result = new HashMap<>();

        for (Location location : locations.values()) {
            result.put(location, location.get_datashots());
        }
        return result;
    }

    /**
     * Returns null for an unknown id after logging it at INF level.
     */
    public Gateway get_gateway(long l_id) {
        Gateway result = gateways.get(l_id);
        if (null == result) {
            root_inst.log(ELogType.INF, toString(), "absent gateway_id:" + Long.toString(l_id));
        }
        return result;
    }

    /**
     * Returns the live container, so changes made by callers affect this project.
     */
    public HashMap<Long, Gateway> get_gateways() {
        return gateways;
    }

    /**
     * A null id selects top-level gateways, those without a parent; otherwise only gateways whose
     * parent id equals it. Example: gateways 1 (no parent) and 2 (parent 1) give [1] for null and
     * [2] for 1.
     */
    public LinkedList<Gateway> get_gateways_by_parent_gateway(Long l_gateway_id) {
        LinkedList<Gateway> result = new LinkedList<Gateway>();
        for (Gateway gateway : new LinkedList<>(gateways.values())) {
            if ((null == l_gateway_id && null == gateway.get_parent_gateway_id()) || (null != l_gateway_id && null != gateway.get_parent_gateway_id() && gateway.get_parent_gateway_id().equals(l_gateway_id))) {
                result.add(gateway);
            }
        }
        return result;
    }

    /**
     * If two locations held the same device id, the location visited later in HashMap order wins.
     */
    public HashMap<Long, Device> get_devices() {
        HashMap<Long, Device> result = new HashMap<>();
        for (Location location : new LinkedList<>(locations.values())) {
            result.putAll(location.get_devices());
        }
        return result;
    }

    /**
     * Returns the device from the first location that holds the id, or null when none does.
     */
    public Device get_device(long l_device_id) {
        Device result = null;
        for (Location location : new LinkedList<>(locations.values())) {
            result = location.get_devices().get(l_device_id);
            if (null != result) {
                break;
            }
        }
        return result;
    }

    /**
     * Same parent matching as get_gateways_by_parent_gateway, but a device also has to be enabled
     * to qualify.
     */
    public LinkedList<Device> get_devices_by_parent_gateway(Long l_gateway_id) {
        LinkedList<Device> result = new LinkedList<Device>();
        for (Location location : locations.values()) {
            for (Device device : new LinkedList<>(location.get_devices().values())) {
                if (device.get_enabled() && ((null == l_gateway_id && null == device.get_parent_gateway_id()) || (null != l_gateway_id && null != device.get_parent_gateway_id() && device.get_parent_gateway_id().equals(l_gateway_id)))) {
                    result.add(device);
                }
            }
        }
        return result;
    }

    public ProjectItemsContainer<Location> get_locations() {
        return locations;
    }

    public ProjectItemsContainer<Service> get_services() {
        return services;
    }

    public LinkedList<UserGroup> get_user_groups() {
        return user_groups;
    }

    public LinkedList<User> get_users() {
        return users;
    }

    public Map<Integer, CntrInterface> get_controller_ifaces() {
        return controller_ifaces;
    }

    public Map<Integer, GatewayInterface> get_gateway_ifaces() {
        return gateway_ifaces;
    }

    public Map<Integer, GatewayType> get_gw_types() {
        return gw_types;
    }

    public Map<Integer, DeviceType> get_dev_types() {
        return dev_types;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        return get_wobjs(false);
    }

    public wObject get_wobjs(boolean l_with_license) throws Exception {
        return get_wobjs(l_with_license, true);
    }

    /**
     * Writes under the keys the constructor reads. TIMESTAMP, controller, gateways, locations and
     * services are always written; EXP_TIME and the four catalogs only when l_with_db is true, and
     * reading output without them gives empty catalogs and expiration_time 3.
     */
    public wObject get_wobjs(boolean l_with_license, boolean l_with_db) throws Exception {
        wObject result = new wObject(wDict.PROJECT);
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        if (l_with_db) {
            result.add(new wNumber(wDict.EXP_TIME, expiration_time));
            wArray w_cntr_ifaces = new wArray(wDict.CNTR_IFACES);
            for (CntrInterface cntr_iface : controller_ifaces.values()) {
                w_cntr_ifaces.add(cntr_iface.get_wobjs());
            }
            result.add(w_cntr_ifaces);

            wArray jgw_ifaces = new wArray(wDict.GW_IFACES);
            for (GatewayInterface gw_iface : gateway_ifaces.values()) {
                jgw_ifaces.add(gw_iface.get_wobjs());
            }
            result.add(jgw_ifaces);

            wArray jgw_types = new wArray(wDict.GW_TYPES);
            for (GatewayType gw_type : gw_types.values()) {
                jgw_types.add(gw_type.get_wobjs());
            }
            result.add(jgw_types);

            wArray jdevice_types = new wArray(wDict.DEVICE_TYPES);
            for (DeviceType device_type : dev_types.values()) {
                jdevice_types.add(device_type.get_wobjs());
            }
            result.add(jdevice_types);
        }

        // Relabelled with CONTROLLER so the constructor finds it under that key.
        wObject jcontroller = controller.get_wobjs(l_with_license);
        jcontroller.set_id(wDict.CONTROLLER);
        result.add(jcontroller);

        wArray w_gateways = new wArray(wDict.GATEWAYS);
        for (Gateway gateway : gateways.values()) {
            w_gateways.add(gateway.get_wobjs());
        }
        result.add(w_gateways);

        wArray jlocations = new wArray(wDict.LOCATIONS);
        for (Location location : locations.values()) {
            jlocations.add(location.get_wobjs());
        }
        result.add(jlocations);

        wArray jservices = new wArray(wDict.SERVICES);
        for (Service service : services.values()) {
            jservices.add(service.get_wobjs());
        }
        result.add(jservices);

        return result;
    }

    public Controller get_controller() {
        return controller;
    }

    public int get_expiration_time() {
        return expiration_time;
    }

    public long get_timestamp() {
        return timestamp;
    }

    /**
     * Only moves forward: with timestamp 100, set_timestamp(50) keeps 100 and set_timestamp(150)
     * stores 150.
     */
    public void set_timestamp(long l_timestamp) {
        if (timestamp < l_timestamp) {
            timestamp = l_timestamp;
        }
    }

    public Gateway get_gateway_by_uid(String l_uid) {
        return gateways_by_uid.get(l_uid);
    }

    public Device get_device_by_uid(String l_uid) {
        return devices_by_uid.get(l_uid);
    }

    /**
     * The timer fires first after 100 ms and then every 60000 ms. Its first tick, holding the
     * project's monitor, enables services, starts inquiries on every location, enables the
     * controller and sets enabled; every tick then polls through inquiry_request outside the lock
     * and clears busy, also after a logged exception.
     */
    public synchronized void enable() {
        busy.set(true);
        // True means the unlicensed mode, as the log line shows.
        boolean limit = root_inst.get_config().get_limit();

        root_inst.log(ELogType.INF, toString(), "enable... [" + (limit ? "NO LICENSE" : "LICENSE") + "]");

        // Ranking by ascending id keeps the same devices unlimited on each call. Example: with the
        // limit on and 20 devices, those ranked 17 to 20 get set_limit(true) and the first 16 get
        // false; with it off all get false.
        LinkedList<Device> tmp = new LinkedList<>(get_devices().values());
        Collections.sort(tmp, new Comparator<Device>() {
            @Override
            public int compare(Device l_device_1, Device l_device_2) {
                return Long.compare(l_device_1.get_id(), l_device_2.get_id());
            }
        });

        int counter = 0;
        for (Device device : tmp) {
            counter++;
            device.set_limit(limit && counter > LIMIT);
        }

        if (null == inquiry_timer) {

            inquiry_timer = new Timer();
            inquiry_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    try {
                        synchronized (Project.this) {
                            // The null test stops a tick that was waiting for the monitor while
                            // disable() ran from switching everything back on; enabled keeps later
                            // ticks from repeating the switch-on.
                            if (!enabled && (null != inquiry_timer)) {
                                for (Service service : services.values()) {
                                    service.enable();
                                }
                                for (Location location : locations.values()) {
                                    location.inquiry_start();
                                }
                                controller.enable();
                                enabled = true;
                                root_inst.log(ELogType.INF, "Inquire timer", "enabled");
                            }
                        }
                        inquiry_request();
                    } catch (Exception ex) {
                        root_inst.log(ELogType.ERR, ex);
                    }
                    busy.set(false);
                }
            }, 100, 60000);
        } else {
            root_inst.log(ELogType.INF, "Inquire timer", "already enabled");

        }
    }

    /**
     * Does nothing until the first timer tick has set enabled; locations reporting disabled are
     * skipped.
     */
    public void inquiry_request() {
        if (enabled) {
            for (Location location : locations.values()) {
                if (!location.is_disabled()) {
                    location.inquiry_request();
                }
            }
        }
    }

    @Override
    public synchronized void disable() {
        if (null != inquiry_timer) {
            busy.set(true);
            root_inst.log(ELogType.INF, toString(), "disabling...");

            root_inst.get_audio_manager().stop_all();

            for (Service service : services.values()) {
                service.disable();
            }
            controller.disable();
            if (null != inquiry_timer) {
                inquiry_timer.cancel();
                inquiry_timer = null;

                root_inst.log(ELogType.INF, "Inquire timer", "disabled");
            }

            for (Location location : locations.values()) {
                location.disable();
            }
            for (Gateway gateway : gateways.values()) {
                gateway.disable();
            }

            enabled = false;
            timestamp = 0;
            root_inst.log(ELogType.INF, toString(), "disabled");
            busy.set(false);
        }
    }

    /**
     * True from construction until the first timer tick after enable(), and again after disable().
     */
    public boolean is_disabled() {
        return !enabled;
    }

    public boolean is_busy() {
        return busy.get();
    }

    @Override
    public boolean equals(ProjectItem l_old_obj) throws Exception {
        return true;
    }

    @Override
    public String toString() {
        // Formats the absolute timestamp, so -T prints the same time as T, followed by " [locally
        // modified]".
        return getClass().getSimpleName() + " " + Utils.Timestamp2Str(Math.abs(timestamp)) + (timestamp < 0 ? " [locally modified]" : "");
    }

}
