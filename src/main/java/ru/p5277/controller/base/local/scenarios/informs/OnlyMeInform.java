/*
 * Inform rule whose parsing and sending are inherited unchanged from SRInform; it only fixes the
 * concrete type.
 */
package ru.p5277.controller.base.local.scenarios.informs;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class OnlyMeInform extends SRInform
    {
    public OnlyMeInform(c5277_instance l_root_inst,ScenarioParam l_param) throws Exception
        {
        super(l_root_inst, l_param);
        }
    }
