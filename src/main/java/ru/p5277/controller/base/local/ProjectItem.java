/*
 * Base for every project item: it keeps the root instance, the parent project and an id read from
 * the ID key, which stays zero when the key or the source is missing.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

abstract public class ProjectItem<T> {
    protected c5277_instance root_inst;
    protected long id;
    protected Project project;

    public ProjectItem(c5277_instance l_root_inst, Project l_project, wObject l_wobj) {

        root_inst = l_root_inst;
        project = l_project;
        if (null != l_wobj) {
            if (l_wobj.contains(wDict.ID)) {
                id = l_wobj.get(wDict.ID).getLong();
            }
        }
    }

    public long get_id() {
        return id;
    }

    public wObject get_wobjs() throws Exception {
        wObject result = new wObject();
        result.add(new wNumber(wDict.ID, id));
        return result;
    }

    public Project get_project() {
        return project;
    }

    public void disable() {
    }

    /**
     * Receives null when the item has no old counterpart; ProjectItemsContainer.equals then logs
     * it as added.
     */
    abstract public boolean equals(ProjectItem l_old_obj) throws Exception;

}
