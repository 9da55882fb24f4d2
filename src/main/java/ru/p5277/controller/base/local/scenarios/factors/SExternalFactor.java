/*
 * Base for external scenario factors, with a factory that builds the concrete factor from a
 * scenario parameter's type; factors keep no per-run state, so reset does nothing.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import java.text.ParseException;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;
import ru.p5277.controller.base.local.scenarios.ScenarioRule;

public abstract class SExternalFactor extends ScenarioRule
    {
    public SExternalFactor(c5277_instance l_root_inst, ScenarioParam l_param)
        {
        super(l_root_inst, l_param);
        }

    public static SExternalFactor get(c5277_instance l_root_inst, ScenarioParam l_sp) throws ParseException
        {
        switch (l_sp.get_type())
            {
            case NO_FACTOR:
                // NO_FACTOR yields null, so callers must handle a missing factor; any unlisted
                // type throws.
                return null;
            case BLOCKER_FACTOR:
                return new BlockerFactor(l_root_inst, l_sp);
            default:
                throw new UnsupportedOperationException();
            }
        }

    @Override
    public void reset()
        {
        }
    }
