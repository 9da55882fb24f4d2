/*
 * Represents one location of a project, built from a wObject together with its places and devices,
 * and written back out through get_wobjs and get_data_wobjs. The project drives polling through
 * inquiry_start and then repeated inquiry_request calls, which pass on to the enabled devices.
 * last_inquiry is the state shared between those calls and decides when a location-wide poll is
 * due. equals compares this freshly parsed location with an existing one and, when they match,
 * copies the editable fields onto the existing one.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.EInterrogatePeriod;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.ENetworkStatus;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.Datashot;
import ru.p5277.controller.base.enums.EAggregationPeriod;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Location extends ProjectItem<Project> {

    private String name = "", comment = "";
    /**
     * Default interrogation period, replaced only when the wObject carries INTERROGATE_PERIOD_ID.
     */
    private EInterrogatePeriod eip = EInterrogatePeriod.PER_5_MINUTE;
    /**
     * Default aggregation period, replaced only when the wObject carries AGGREGATION_PERIOD_ID.
     */
    private EAggregationPeriod eap = EAggregationPeriod.BY_LOCATION;
    private ProjectItemsContainer<Place> places;
    private ProjectItemsContainer<Device> devices;
    /**
     * Time in milliseconds of the last location-wide poll. It starts at 0, so the first
     * inquiry_request call always counts as one.
     */
    private long last_inquiry = 0;
    private boolean disabled = false;

    /**
     * Devices are parsed with the shared l_devices_by_uid map. Places and devices are parsed last,
     * after the scalar fields are set.
     */
    public Location(c5277_instance l_root_inst, Project l_project, wObject l_wobj, HashMap<String, Device> l_devices_by_uid) throws Exception {
        super(l_root_inst, l_project, l_wobj);
        name = l_wobj.get(wDict.NAME).getString();
        comment = l_wobj.get(wDict.COMMENT).getString();
        disabled = l_wobj.get(wDict.DISABLED).getBoolean();
        if (l_wobj.contains(wDict.INTERROGATE_PERIOD_ID)) {
            eip = EInterrogatePeriod.fromInt(l_wobj.get(wDict.INTERROGATE_PERIOD_ID).getInteger());
        }
        if (l_wobj.contains(wDict.AGGREGATION_PERIOD_ID)) {
            eap = EAggregationPeriod.fromInt(l_wobj.get(wDict.AGGREGATION_PERIOD_ID).getInteger());
        }
        places = Place.parse(root_inst, l_wobj, project, this);
        devices = Device.parse(root_inst, l_wobj, project, this, l_devices_by_uid);
    }

    /**
     * Builds the location container from the LOCATIONS array, keyed by each location's id. It
     * returns an empty container when the key is absent.
     */
    static ProjectItemsContainer<Location> parse(c5277_instance l_root_inst, wObject l_wobj, Project l_parent, HashMap<String, Device> l_devices_by_uid) throws Exception {
        ProjectItemsContainer<Location> result = new ProjectItemsContainer(l_root_inst);
        if (l_wobj.contains(wDict.LOCATIONS)) {
            for (wObject witem : l_wobj.get(wDict.LOCATIONS).getItems()) {
                Location item = new Location(l_root_inst, l_parent, witem, l_devices_by_uid);
                result.put(item.get_id(), item);
            }
        }
        return result;
    }

    /**
     * A device that fails to build is logged as an error and not added. No exception reaches the
     * caller.
     */
    public void add_device(wObject l_w_device, HashMap<String, Device> l_devices_by_uid) {
        try {
            Device device = new Device(root_inst, project, this, l_w_device, l_devices_by_uid);
            devices.put(device.get_id(), device);
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
        }
    }

    @Override
    public wObject get_wobjs() throws Exception {
        // The base fields are written first, then the location's own fields, then the nested
        // places and devices arrays.
        wObject result = super.get_wobjs();

        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        result.add(new wNumber(wDict.DISABLED, disabled));
        result.add(new wNumber(wDict.AGGREGATION_PERIOD_ID, eap.get_id()));
        result.add(new wNumber(wDict.INTERROGATE_PERIOD_ID, eip.get_id()));

        wArray w_places = new wArray(wDict.PLACES);
        for (Place place : places.values()) {
            w_places.add(place.get_wobjs());
        }
        result.add(w_places);

        wArray w_devices = new wArray(wDict.DEVICES);
        for (Device device : devices.values()) {
            w_devices.add(device.get_wobjs());
        }
        result.add(w_devices);

        return result;
    }

    /**
     * The result carries the location id plus the data of each device that has some. Devices
     * returning null are skipped, and the DEVICES array is left out entirely when no device has
     * data.
     */
    public wObject get_data_wobjs() throws Exception {
        wObject result = new wObject(wDict.DATA);

        wArray w_devices = new wArray(wDict.DEVICES);
        result.add(new wNumber(wDict.ID, id));
        for (Device device : devices.values()) {
            wObject jdevice = device.get_data_wobj();
            if (null != jdevice) {
                w_devices.add(jdevice);
            }
        }
        if (!w_devices.isEmpty()) {
            result.add(w_devices);
        }

        return result;
    }

    /**
     * Only enabled devices are started. Disabled ones are skipped without a log entry.
     */
    public void inquiry_start() {
        root_inst.log(ELogType.INF, toString(), "inquiry start, period:" + eip.toString());
        for (Device device : devices.values()) {
            if (device.get_enabled()) {
                device.inquiry_start();
            }
        }
    }

    /**
     * A location-wide poll is due once the time since the last one reaches the period minus a
     * 10000 ms tolerance. For example, with a period of 300000 ms, a call 290000 ms later already
     * counts.
     */
    public void inquiry_request() {
        boolean location_request = false;
        long inquiry = System.currentTimeMillis();
        if ((inquiry - last_inquiry) >= (eip.get_period() - 10000)) {
            last_inquiry = inquiry;
            location_request = true;
        }
        for (Device device : devices.values()) {
            if (device.get_enabled()) {
                // The flag is false only for devices set to BY_LOCATION, and only on a call where
                // the location poll fired. Every other device gets true on every call.
                device.inquiry_request((!location_request || (EInterrogatePeriod.BY_LOCATION != device.get_eip())));
            }
        }
    }

    /**
     * Collects the enabled devices whose datashot is not READY and has not been informed yet, so
     * only unreported problems are returned.
     */
    public HashMap<Device, Datashot> get_datashots() {
        HashMap<Device, Datashot> result = new HashMap();
        for (Device device : devices.values()) {
            if (device.get_enabled()) {
                Datashot datashot = device.get_datashot();
                if ((ENetworkStatus.READY != datashot.get_network_status()) && (!datashot.is_informed())) {
                    result.put(device, datashot);
                }
            }
        }
        return result;
    }

    void put_measures_wobjs(wArray w_measures) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public ProjectItemsContainer<Place> get_places() {
        return places;
    }

    public ProjectItemsContainer<Device> get_devices() {
        return devices;
    }

    public EInterrogatePeriod get_eip() {
        return eip;
    }

    public void set_eap(EAggregationPeriod l_eap) {
        eap = l_eap;
    }

    public void set_name(String l_name) {
        name = l_name;
    }

    public String get_name() {
        return name;
    }

    public void set_comment(String l_comment) {
        comment = l_comment;
    }

    public boolean is_disabled() {
        return disabled;
    }

    /**
     * Only disabled, the interrogation period id, places and devices decide equality. A null old
     * object is unequal.
     */
    @Override
    public boolean equals(ProjectItem l_old_obj) throws Exception {

        boolean equal = true;

        Location old_obj = (Location) l_old_obj;

        if (null != old_obj) {

            equal &= disabled == old_obj.is_disabled();
            equal &= eip.get_id() == old_obj.get_eip().get_id();
            equal &= places.equals(old_obj.get_places());
            equal &= devices.equals(old_obj.get_devices());

        } else {
            equal = false;
        }

        // When the structure matches, the aggregation period, name and comment are copied onto the
        // old object. Those changes then apply in place without the old object being replaced.
        if (equal) {
            old_obj.set_eap(eap);
            old_obj.set_name(name);
            old_obj.set_comment(comment);
        }

        return equal;

    }

    @Override
    public void disable() {
        for (Device device : devices.values()) {
            device.disable();
        }
    }

    @Override
    public String toString() {
        // Formats as, for example, "Location [7]Hall(main)", with no space between the bracket and
        // the name.
        return getClass().getSimpleName() + " [" + Long.toString(id) + "]" + name + "(" + comment + ")";
    }

}
