/*
 * Asks a configured Device to run an inquiry; items that are not devices, and unknown ones, are
 * ignored.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;

public class InquireOrder extends Order{
	public InquireOrder(c5277_instance l_root_inst, wObject l_worder) throws Exception {
		super(l_root_inst, null, EControllerOrderType.INQUIRE, l_worder);
	}

	public InquireOrder(c5277_instance l_root_inst, long l_device_id) {
		super(l_root_inst, null, EControllerOrderType.INQUIRE, null);
		// An unknown id leaves item null, and exec() then does nothing.
		item=l_root_inst.get_config().get_project().get_devices().get(l_device_id);
	}

	@Override
	public void exec() {
		if(null!=item)
		{
			if(item instanceof Device)
				((Device) item).inquiry_request(false);
		}
	}
}
