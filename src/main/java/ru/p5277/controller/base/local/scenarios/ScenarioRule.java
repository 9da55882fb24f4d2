/*
 * Base class of every scenario rule the dispatcher sorts by group; it stores the owning instance
 * and the rule parameter, and each subclass must define reset.
 */
package ru.p5277.controller.base.local.scenarios;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public abstract class ScenarioRule
{
    protected c5277_instance root_inst;
    protected ScenarioParam param;

    public ScenarioRule(c5277_instance l_root_inst, ScenarioParam l_param)
    {
        root_inst = l_root_inst;
        param = l_param;
    }

    public ScenarioParam get_param() {
        return param;
    }

    public abstract void reset();
}
