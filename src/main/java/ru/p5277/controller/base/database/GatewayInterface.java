/*
 * Holds one gateway interface record: the constructor reads it from a wObject and get_wobjs writes
 * it back under the same keys. It differs from the controller interface record in two ways.
 * OWNER_ID carries the gateway type id here, and a direction is kept. UPT_IDS is a comma-separated
 * string on the wire and an int array in between. ID is optional on input, so a missing ID is
 * written back as 0.
 */
package ru.p5277.controller.base.database;

import c5277_interfaces.enums.EInterfaceType;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.enums.EDirection;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class GatewayInterface {

    private long      id;
    private int       gateway_type_id;
    protected EInterfaceType type;
    private Integer num;
    private EDirection direction;
    /**
     * Stays null when UPT_IDS is absent, null or blank.
     */
    private int[] upt_ids = null;

    public GatewayInterface(wObject l_wobj) {
        if(l_wobj.contains(wDict.ID)) id = l_wobj.get(wDict.ID).getLong();
        gateway_type_id = l_wobj.get(wDict.OWNER_ID).getInteger();
        type          = EInterfaceType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
        num           = l_wobj.get(wDict.IFACE_NUM).getInteger();
        // valueOf needs the exact constant name "IN" or "OUT". Any other text throws
        // IllegalArgumentException, and a null string throws NullPointerException.
        direction     = EDirection.valueOf(l_wobj.get(wDict.DIRECTION).getString());
        if(l_wobj.contains(wDict.UPT_IDS)) {
            String tmp = l_wobj.get(wDict.UPT_IDS).getString();
            if((null != tmp) && (!tmp.trim().isEmpty())) {
                String[] parts = tmp.split(",");
                upt_ids = new int[parts.length];
                // Integer.parseInt does not trim, so "3, 7" throws NumberFormatException.
                for(int f=0; f<parts.length; f++) upt_ids[f] = Integer.parseInt(parts[f]);
            }
        }
    }
    
    public wObject get_wobjs() throws Exception {

        wObject result = new wObject();

        result.add(new wNumber(wDict.ID,        id));
        result.add(new wNumber(wDict.OWNER_ID,  gateway_type_id));
        result.add(new wNumber(wDict.TYPE_ID,   type.get_id()));
        result.add(new wNumber(wDict.IFACE_NUM, num));
        // Written by name, the same form that valueOf reads in the constructor.
        result.add(new wString(wDict.DIRECTION, direction.toString()));
        StringBuilder items = new StringBuilder();
        if((null != upt_ids) && (0 != upt_ids.length)) {
            for(int upt_id : upt_ids) {
                items.append(upt_id);
                items.append(",");
            }
            // Removes the trailing comma: {3,7} builds "3,7," and then "3,7". A null or empty
            // array is written as "".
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

    public int get_gateway_type_id() {
        return gateway_type_id;
    }

    public EDirection get_direction() {
        return direction;
    }

    public int[] get_upt_ids() {
        return upt_ids;
    }

    public long get_id() {
        return id;
    }

    @Override
    public String toString() {
        // Example: id 5, num 2 and direction IN give "[5]" + type text + ":2 [IN]".
        return "["+Long.toString(id)+"]" + type.toString() + (null == num ? "" : ":"+Integer.toString(num)) + " [" + direction.toString() + "]";
    }
}
