/*
 * Holds a gateway type record: an id, vendor and device ids, and PnP and extra-scan flags. The
 * constructor reads it from a wObject, and get_wobjs writes it back under the same keys. Every key
 * is read without a presence check.
 */
package ru.p5277.controller.base.database;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class GatewayType {
    private long id;
    private int  vendor_id;
    private int  device_id;
    private boolean is_pnp;
    private boolean extrascan;
    
    public GatewayType(wObject l_jobj) {
        id        = l_jobj.get(wDict.ID).getLong();
        vendor_id = l_jobj.get(wDict.VENDOR_ID).getInteger();
        device_id = l_jobj.get(wDict.DEVICE_ID).getInteger();
        is_pnp    = l_jobj.get(wDict.PNP).getBoolean();
        extrascan = l_jobj.get(wDict.EXTRASCAN).getBoolean();
    }

    public wObject get_wobjs() throws Exception {

        wObject result = new wObject();

        result.add(new wNumber(wDict.ID,        id));
        result.add(new wNumber(wDict.VENDOR_ID, vendor_id));
        result.add(new wNumber(wDict.DEVICE_ID, device_id));
        // The flags are written as wNumber values under the keys the constructor reads with
        // getBoolean.
        result.add(new wNumber(wDict.PNP,       is_pnp));
        result.add(new wNumber(wDict.EXTRASCAN, extrascan));

        return result;
    }

    public int get_vendor_id() {
        return vendor_id;
    }

    public int get_device_id() {
        return device_id;
    }

    public boolean is_pnp() {
        return is_pnp;
    }

    public boolean is_extrascan() {
        return extrascan;
    }

    public long get_id() {
        return id;
    }
}
