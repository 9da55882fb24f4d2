/*
 * Carries a JSON string for a SERVER_BRIDGE order between the server side and a device handler.
 * One constructor decodes the string from a message's DATA field. The other builds the order
 * locally for a given device and serial number. exec delivers the string as a UTF-8 packet to the
 * target device's handler on a new thread, and get_wobjs appends DATA when a string is set.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.ELogType;

import java.nio.charset.StandardCharsets;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServerBridgeOrder extends Order {
  /**
   * Both constructors set this to the same instance as the inherited field, and the code in this
   * class reads it.
   */
  private c5277_instance root_inst;
  private String         json_str;
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ServerBridgeOrder(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
    super(l_root_inst, null, EControllerOrderType.SERVER_BRIDGE, l_wobj);
    //
    root_inst                                     = l_root_inst;
    //
    if     (l_wobj.contains(wDict.DATA)) {
      // Without a DATA key, json_str stays null.
      json_str = l_wobj.get(wDict.DATA).getString();
    }
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ServerBridgeOrder(c5277_instance l_root_inst, int l_sn, Device l_device, String l_json_str) {
    super(l_root_inst, l_sn, EControllerOrderType.SERVER_BRIDGE);
    //
    root_inst                                     = l_root_inst;
    // Set here because the int constructor of Order never assigns a target.
    item                                          = l_device;
    json_str                                      = l_json_str;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void exec() {
    // exec returns at once, because the handler call runs on its own thread.
    Thread                        thread         = new Thread(new Runnable() {
      @Override
      public void run() {
        try {
          if(item instanceof Device) {
            Packet                packet              = new Packet();
            //
            if(null != json_str) {
              byte[]              tmp                 = json_str.getBytes(StandardCharsets.UTF_8);
              packet.set(tmp, tmp.length);
            }
            //
            ((Device)item).get_handler().event(((Device)item).get_instance(), packet);
          }
        }
        catch(Exception ex) {
          // Failures on the worker thread are only logged; the caller of exec never sees them.
          root_inst.log(ELogType.ERR, ex);
        }
      }
    });
    thread.start();
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public wObject get_wobjs() throws Exception {
    wObject             wresult                  = super.get_wobjs();
    //
    if(null != json_str) wresult.add(new wString(wDict.DATA, json_str));
    //
    return wresult;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
}
