/*
 * Hands requests to the instance's communicator instead of doing I/O itself: communicate wraps
 * each request as a numbered order for the device given through set_device, forces the
 * communicator and reports IN_ORDER rather than a response. Connecting and disconnecting do
 * nothing, and a call made before a device is set fails with FAULT.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.orders.ServerBridgeOrder;

public class ServerBridge extends RealInterface {

    private c5277_instance root_inst = null;

    /**
     * Sequence numbers for queued orders; getAndIncrement gives the first order 0, the next 1, and
     * so on.
     */
    private AtomicInteger sn = new AtomicInteger(0);

    private Device device = null;


    public ServerBridge(c5277_instance l_root_inst) throws Exception {
        super(EInterfaceType.SERVER_BRIDGE, null, 300);
        root_inst = l_root_inst;
    }


    @Override
    public EProcResult init(HashMap<Integer, String> l_params) {
        params = l_params;

        return EProcResult.OK;
    }

    @Override
    public synchronized EProcResult connect(HashMap<Integer, String> l_params) {
        return EProcResult.OK;
    }

    @Override
    public EProcResult disconnect() {
        return EProcResult.OK;
    }


    @Override
    public synchronized Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent) {
        if(null != device) {

            // The request bytes are decoded as UTF-8 text for the order, and the caller only
            // learns that the order was queued.
            root_inst.get_communicator().add_order(new ServerBridgeOrder(
                    root_inst,
                    sn.getAndIncrement(),
                    device,
                    new String(l_reqv_packet.get_data(), StandardCharsets.UTF_8)
            ));

            root_inst.get_communicator().force();

            return new Packet(EProcResult.IN_ORDER);
        } else {
            root_inst.log(ELogType.ERR, toString(), "device_id is null");
            return new Packet(EProcResult.FAULT);
        }
    }


    @Override
    public ServerBridge create_instance() throws Exception {

        // The copy shares the root instance and parameters but starts with no device, so
        // set_device must be called on it before communicate.
        ServerBridge result = new ServerBridge(root_inst);

        result.init(params);

        return result;
    }

    public void set_device(Device l_device) {
        device = l_device;
    }

    public String toString() {
        return super.toString();
    }
}
