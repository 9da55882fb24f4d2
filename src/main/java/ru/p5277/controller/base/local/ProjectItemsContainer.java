/*
 * Holds project items keyed by id and diffs a new container against the one it replaces.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.ELogType;

import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;

public class ProjectItemsContainer<T> extends HashMap<Long, T> {

    protected c5277_instance root_inst;

    public ProjectItemsContainer(c5277_instance l_root_inst) {
        root_inst = l_root_inst;
    }

    /**
     * Pairs each item with the old item of the same id and calls the item's equals; a negative id
     * or a null old container pairs it with null. Example: new ids {1, -2}, old ids {1, 3}: item 1
     * is compared with old 1, item -2 with null and logged as added, and old 3, missing here, is
     * disabled and logged as deleted, forcing false.
     */
    public boolean equals(ProjectItemsContainer<T> l_old_container) throws Exception {
        boolean equal = true;
        for (T new_obj : this.values()) {
            T old_obj = null == l_old_container
                    ? null
                    : 0 > ((ProjectItem) new_obj).get_id()
                    ? null
                    : l_old_container.get(((ProjectItem) new_obj).get_id());

            boolean item_equal = ((ProjectItem) new_obj).equals((ProjectItem) old_obj);
            equal &= item_equal;
            if (!item_equal) {
                if (null == old_obj) {
                    root_inst.log(ELogType.DBG, toString(), "added " + new_obj.toString());
                } else {
                    root_inst.log(ELogType.DBG, toString(), "modified " + old_obj.toString() + " -> " + new_obj.toString());
                }
            }
        }
        if (null != l_old_container) {
            for (T old_obj : l_old_container.values()) {
                if (null == this.get(((ProjectItem) old_obj).get_id())) {
                    equal = false;
                    ((ProjectItem) old_obj).disable();

                    root_inst.log(ELogType.DBG, toString(), " deleted " + old_obj.toString());
                }
            }
        }
        return equal;
    }

    @Override
    public String toString() {
        // Serves as the log source name in equals.
        return "Project";
    }

}
