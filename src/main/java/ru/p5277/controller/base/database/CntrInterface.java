/*
 * Holds one controller interface record: the constructor reads it from a wObject and get_wobjs
 * writes it back under the same keys. ID is read only when present, so a record without it keeps
 * id 0 and is written back with ID 0. UPT_IDS travels as a comma-separated string and is held as
 * an int array between the two calls.
 */
package ru.p5277.controller.base.database;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class CntrInterface {

    private long      id;
    private long      owner_iface_id;
    protected EInterfaceType type;
    private Integer num;
    /**
     * Stays null when UPT_IDS is absent, null or blank, so get_upt_ids can return null.
     */
    private int[] upt_ids = null;

    public CntrInterface(wObject l_wobj) {
        if(l_wobj.contains(wDict.ID)) id = l_wobj.get(wDict.ID).getLong();
        // OWNER_ID is read as an integer and widened into the long field.
        owner_iface_id = l_wobj.get(wDict.OWNER_ID).getInteger();
        type = EInterfaceType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        num  = l_wobj.get(wDict.IFACE_NUM).getInteger();
        if(l_wobj.contains(wDict.UPT_IDS)) {
            String tmp = l_wobj.get(wDict.UPT_IDS).getString();
            if((null != tmp) && (!tmp.trim().isEmpty())) {
                String[] parts = tmp.split(",");
                upt_ids = new int[parts.length];
                // Integer.parseInt does not trim, so "3, 7" throws NumberFormatException on " 7",
                // and "3,,7" fails on the empty part.
                for(int f=0; f<parts.length; f++) upt_ids[f] = Integer.parseInt(parts[f]);
            }
        }
    }
    
    public wObject get_wobjs() throws Exception {

        wObject result = new wObject();

        result.add(new wNumber(wDict.ID,        id));
        result.add(new wNumber(wDict.OWNER_ID,  owner_iface_id));
        result.add(new wNumber(wDict.TYPE_ID,   type.get_id()));
        result.add(new wNumber(wDict.IFACE_NUM, num));
        StringBuilder items = new StringBuilder();
        if((null != upt_ids) && (0 != upt_ids.length)) {
            for(int upt_id : upt_ids) {
                items.append(upt_id);
                items.append(",");
            }
            // Removes the trailing comma: {3,7} builds "3,7," and then "3,7". A null or empty
            // array is written as an empty string.
            items.deleteCharAt(items.length()-1);
        }
        result.add(new wString(wDict.UPT_IDS, items.toString()));

        return result;
    }
    
    public EInterfaceType get_type() {
        return type;
    }

    public Integer get_num() {
        return num;
    }

    public int[] get_upt_ids() {
        return upt_ids;
    }

    public long get_id() {
        return id;
    }

    @Override
    public String toString() {
        // Example: id 5 and num 2 give "[5]" + type text + ":2". A null num leaves off the ":"
        // part.
        return "["+Long.toString(id)+"]" + type.toString() + (null == num ? "" : ":"+Integer.toString(num));
    }
}
