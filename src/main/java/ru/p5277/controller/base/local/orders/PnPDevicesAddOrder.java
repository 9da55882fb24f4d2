/*
 * Reports a list of plug-and-play devices as a PNP_DEVICES_ADD order. ServiceExecOrder's service
 * handler creates one in its attach callback and queues it on the communicator. exec does nothing,
 * so the order exists only to be serialized. get_wobjs appends one ITEMS array holding an object
 * per PnPInfo, with identity, version and interface fields, plus PARAMS and IFACE_PARAMS id/value
 * arrays when those maps have entries.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.PnPInfo;

import java.util.LinkedList;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class PnPDevicesAddOrder extends Order {
  /**
   * A counter shared by all instances: SN++ passes the current value and then advances it, so the
   * first order gets serial 1, the next 2, and so on.
   */
  private static int              SN = 1;
  private        LinkedList<PnPInfo>
                                  pnp_infos;
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public PnPDevicesAddOrder(c5277_instance l_root_inst, LinkedList<PnPInfo> l_pnp_infos) {
    super(l_root_inst, SN++, EControllerOrderType.PNP_DEVICES_ADD);
    //
    pnp_infos        = l_pnp_infos;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void exec() {
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public wObject get_wobjs() throws Exception {
    wObject                       wresult     = super.get_wobjs();
    // Built as a wArray named ITEMS and added to the result as a single child once all devices are
    // filled in.
    wObject                       witems      = new wArray(wDict.ITEMS);
    //
    for(PnPInfo info : pnp_infos) {
      wObject                     witem       = new wObject();
      //
      witem.add(new wString(wDict.GATEWAY_UID,                       info.get_gateway_uid()));
      witem.add(new wNumber(wDict.VENDOR_ID,                  info.get_vendor_id()));
      witem.add(new wNumber(wDict.TYPE_ID,                    info.get_type_id()));
      witem.add(new wString(wDict.UID,                               info.get_uid()));
      witem.add(new wString(wDict.NAME,                              info.get_name()));
      witem.add(new wNumber(wDict.IS_GATEWAY,                 info.is_gateway()));
      witem.add(new wString(wDict.PCB_VERSION,                       info.get_pcb_version()));
      witem.add(new wString(wDict.FW_VERSION,                        info.get_fw_version()));
      witem.add(new wNumber(wDict.IFACE_TYPE_ID,              info.get_pref_iface_type_id()));
      //
      if(null != info.get_params() && !info.get_params().isEmpty()) {
        wObject             wparams = new wArray(wDict.PARAMS);
        //
        for(Integer key : info.get_params().keySet()) {
          wObject           wpair = new wObject();
          //
          wpair.add(new wNumber(wDict.ID,      key));
          wpair.add(new wString(wDict.VALUE,   info.get_params().get(key)));
          //
          wparams.add(wpair);
        }
        //
        witem.add(wparams);
      }
      //
      if(null != info.get_iface_params() && !info.get_iface_params().isEmpty()) {
        // Interface parameters use the same shape and omission rule, under IFACE_PARAMS.
        wObject             wparams = new wArray(wDict.IFACE_PARAMS);
        //
        for(Integer key : info.get_iface_params().keySet()) {
          wObject           wpair = new wObject();
          //
          wpair.add(new wNumber(wDict.ID,      key));
          wpair.add(new wString(wDict.VALUE,   info.get_iface_params().get(key)));
          //
          wparams.add(wpair);
        }
        //
        witem.add(wparams);
      }
      //
      witems.add(witem);
    }
    //
    wresult.add(witems);
    //
    return wresult;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
}
