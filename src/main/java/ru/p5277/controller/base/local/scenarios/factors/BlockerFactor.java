/*
 * Gates a scenario on the state of one channel of a blocker device. The constructor parses the
 * rule value into a device id and channel number, and is_allowed looks the device up afresh on
 * each call, giving false when it is absent, of another type, or reports no state.
 */
package ru.p5277.controller.base.local.scenarios.factors;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.ScenarioBlockerDevice;
import ru.p5277.controller.base.local.ScenarioParam;

public class BlockerFactor extends SExternalFactor
    {
    private Long device_id;
    private int num;

    public BlockerFactor(c5277_instance l_root_inst, ScenarioParam l_param)
        {
        super(l_root_inst, l_param);
        try
            {
            // The value is "device,channel", e.g. "12, 3" gives device 12, channel 3; "12" alone
            // sets device 12, then fails on tmp[1], leaving channel 0.
            String[] tmp = param.get_value().split(",");
            device_id = Long.parseLong(tmp[0].trim());
            num = Integer.parseInt(tmp[1].trim());
            }
        catch (Exception ex)
            {
            ex.printStackTrace();
            }
        }

    public boolean validate(ScenarioParam l_param)
        {
        boolean valid = true;
        return valid;
        }

    public boolean is_allowed()
        {
        Boolean result = null;
        Device device = root_inst.get_config().get_project().get_devices().get(device_id);
        if (null != device && device instanceof ScenarioBlockerDevice)
            {
            ScenarioBlockerDevice sbd = (ScenarioBlockerDevice)device;
            result = sbd.get_channel_state(num);
            }
        return null==result?false:result;
        }
    }
