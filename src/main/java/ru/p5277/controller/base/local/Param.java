/*
 * Holds one typed parameter read from a wObject: a type id, an optional subtype id and a string
 * value. Instances are built in bulk from a PARAMS array by parse_json. get_wobjs writes a
 * parameter back out, and equals compares all three values against an existing parameter.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Param extends ProjectItem {

    private int type_id;
    /**
     * Stays null when the wObject has no SUBTYPE_ID.
     */
    private Integer subtype_id = null;
    private String value;

    public Param(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
        // Passes null as the project, so a parameter keeps no project reference.
        super(l_root_inst, null, l_wobj);
        type_id = l_wobj.get(wDict.PARAM_ID).getInteger();
        if (l_wobj.contains(wDict.SUBTYPE_ID)) {
            subtype_id = l_wobj.get(wDict.SUBTYPE_ID).getInteger();
        }
        value = l_wobj.get(wDict.VALUE).getString();
    }

    /**
     * Reads the PARAMS array and keys each parameter by its id.
     */
    public static ProjectItemsContainer parse_json(c5277_instance l_root_inst, wObject l_wobj, ProjectItem l_parent) throws Exception {
        ProjectItemsContainer<Param> result = new ProjectItemsContainer(l_root_inst);
        for (wObject w_item : l_wobj.get(wDict.PARAMS).getItems()) {
            Param item = new Param(l_root_inst, w_item);
            result.put(item.get_id(), item);
        }
        return result;
    }

    public int get_type_id() {
        return type_id;
    }

    public Integer get_subtype_id() {
        return subtype_id;
    }

    public String get_value() {
        return value;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = super.get_wobjs();
        result.add(new wNumber(wDict.PARAM_ID, type_id));
        // SUBTYPE_ID is added every time, including when subtype_id is null.
        result.add(new wNumber(wDict.SUBTYPE_ID, subtype_id));
        result.add(new wString(wDict.VALUE, value));
        return result;
    }

    @Override
    public boolean equals(ProjectItem l_old_obj) throws Exception {

        boolean equal = true;

        Param old_obj = (Param) l_old_obj;

        if (null != old_obj) {

            equal &= type_id == old_obj.get_type_id();
            equal &= value.equals(old_obj.get_value());
            // Two null subtypes are equal, while exactly one null makes them unequal. Otherwise
            // the int values are compared, since comparing the Integer references would not
            // compare the values.
            equal &= (null == subtype_id) && (null == old_obj.get_subtype_id())
                    || (null != subtype_id) && (null != old_obj.get_subtype_id()) && (subtype_id.intValue() == old_obj.get_subtype_id().intValue());

        } else {
            equal = false;
        }

        return equal;

    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + Long.toString(id) + "] type_id:" + Integer.toString(type_id);
    }

}
