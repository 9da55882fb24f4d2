/*
 * Holds a named place inside a location, read from a wObject and written back by get_wobjs. parse
 * builds all places of a location from its PLACES array. equals treats any existing place as
 * matching and copies the new name and comment onto it.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Place extends ProjectItem<Location> {

    private Location location;
    private String name, comment;

    public Place(c5277_instance l_root_inst, Project l_project, Location l_location, wObject l_jobj) {
        super(l_root_inst, l_project, l_jobj);
        // Keeps a reference to the owning location, which is separate from the parent type
        // argument.
        this.location = l_location;
        name = l_jobj.get(wDict.NAME).getString();
        comment = l_jobj.get(wDict.COMMENT).getString();
    }

    /**
     * Keys each place by its id. The location reference goes to every place.
     */
    public static ProjectItemsContainer parse(c5277_instance l_root_inst, wObject l_wobj, Project l_project, Location l_location) throws Exception {
        ProjectItemsContainer<Place> result = new ProjectItemsContainer(l_root_inst);
        for (wObject w_item : l_wobj.get(wDict.PLACES).getItems()) {
            Place item = new Place(l_root_inst, l_project, l_location, w_item);
            result.put(item.get_id(), item);
        }
        return result;
    }

    @Override
    public wObject get_wobjs() throws Exception {
        wObject result = super.get_wobjs();
        result.add(new wString(wDict.NAME, name));
        result.add(new wString(wDict.COMMENT, comment));
        return result;
    }

    /**
     * Any non-null old place counts as equal, because nothing is compared. The new name and
     * comment are always written onto it, so renames apply in place.
     */
    @Override
    public boolean equals(ProjectItem l_old_obj) throws Exception {

        boolean equal = true;

        Place old_obj = (Place) l_old_obj;

        if (null != old_obj) {

            old_obj.set_name(name);
            old_obj.set_comment(comment);

        } else {
            equal = false;
        }

        return equal;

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

    @Override
    public String toString() {
        // Formats as, for example, "Place[3] Entrance".
        return getClass().getSimpleName() + "[" + Long.toString(id) + "] " + name;
    }

}
