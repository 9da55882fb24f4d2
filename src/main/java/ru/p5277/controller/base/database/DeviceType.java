/*
 * Holds a device type record read from a wObject and rebuilds a wObject with the same keys in
 * get_wobjs. The constructor reads all six keys without checking that they are present. realm_id
 * has no getter and leaves the object only through get_wobjs.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class DeviceType {
    private long id;
    private int  vendor_id;
    private int  device_id;
    private boolean is_pnp;
    private boolean extrascan;
    private int  realm_id;
    
    public DeviceType(wObject l_wobj) {
        id        = l_wobj.get(wDict.ID).getLong();
        vendor_id = l_wobj.get(wDict.VENDOR_ID).getInteger();
        device_id = l_wobj.get(wDict.DEVICE_ID).getInteger();
        extrascan = l_wobj.get(wDict.EXTRASCAN).getBoolean();
        is_pnp    = l_wobj.get(wDict.PNP).getBoolean();
        realm_id  = l_wobj.get(wDict.REALM_ID).getInteger();
    }

    public wObject get_wobjs() {

        wObject result = new wObject();

        result.add(new wNumber(wDict.ID,        id));
        result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
        result.add(new wNumber(wDict.DEVICE_ID, device_id));
        // The flags are written as wNumber values under the same keys the constructor reads with
        // getBoolean.
        result.add(new wNumber(wDict.EXTRASCAN, extrascan));
        result.add(new wNumber(wDict.PNP,       is_pnp));
        result.add(new wNumber(wDict.REALM_ID,  realm_id));

        return result;
    }
    
    public int get_vendor_id() {
        return vendor_id;
    }

    public int get_device_id() {
        return device_id;
    }

    public boolean is_extrascan() {
        return extrascan;
    }

    public boolean is_pnp() {
        return is_pnp;
    }

    public long get_id() {
        return id;
    }
}
