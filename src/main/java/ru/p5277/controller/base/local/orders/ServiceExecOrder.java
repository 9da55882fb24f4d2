/*
 * Runs one action of a service library for a SERVICE_EXEC request, using configuration records
 * taken from the message. Progress and the final result are reported through the communicator.
 * exec first claims a static busy flag, so only one service runs at a time across all instances,
 * and a second request is answered at once with BUSY. The winning request queues this order, then
 * on a worker thread loads the service instance and calls init with a ServiceHandler. That handler
 * gives access to interface detectors, PnP device reporting, library loading and gateways. exec is
 * then called with a progress callback, and get_wobjs serializes the records sorted by id.
 */
package ru.p5277.controller.base.local.orders;

import c5277_configuration.ConfigurationRecord;

import c5277_interfaces.PnPInfo;
import c5277_interfaces.ServiceHandler;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.GatewayInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.instances.ServiceExecInstance;
import c5277_interfaces.listeners.InterfaceDetectHandler;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.CConfigurationRecord;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.local.interfaces.detectors.InterfaceDetector;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class ServiceExecOrder extends EPROrder {
  /**
   * Empty when the message has no ACTION; get_wobjs always writes it.
   */
  private String                  action               = "";
  /**
   * Records keyed by their id, so a duplicate id in ITEMS keeps the last record read.
   */
  private HashMap<Integer, ConfigurationRecord>
                                  crs                 = new HashMap<>();
  private int                     service_type_id;
  /**
   * Created on the worker thread the first time exec runs; it stays null when loading fails.
   */
  private ServiceExecInstance     sei                  = null;
  /**
   * Lets the anonymous classes below refer to this order, since "this" inside them means the inner
   * object.
   */
  private ServiceExecOrder        _inst                = this;
  //Признак выполнения сервиса (одновременно выполняется только один)
  private static final AtomicBoolean
                                  busy                 = new AtomicBoolean(false);
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ServiceExecOrder(c5277_instance l_root_inst, Long l_session_id, wObject l_wobj) throws Exception {
    super(l_root_inst, l_session_id, EControllerOrderType.SERVICE_EXEC, l_wobj);
    //
    service_type_id                            = l_wobj.get(wDict.SERVICE_TYPE_ID).getInteger();
    //
    if(l_wobj.contains(wDict.ACTION)) action   = l_wobj.get(wDict.ACTION).getString();
    //
    wArray                         w_items       = (wArray)l_wobj.get(wDict.ITEMS);
    // When the ITEMS lookup yields null, crs stays empty.
    if(null != w_items) {
      for(wObject w_item : w_items.getItems()) {
        CConfigurationRecord      cr            = new CConfigurationRecord(w_item);
        crs.put(cr.get_id(), cr);
      }
    }
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public wObject get_wobjs() throws Exception {
    wObject                       wresult        = super.get_wobjs();
    //
    wresult.add(new wNumber(wDict.SERVICE_TYPE_ID, service_type_id));
    wresult.add(new wString(wDict.ACTION,          action));
    //
    wArray                        w_items        = new wArray(wDict.ITEMS);
    LinkedList<ConfigurationRecord>
                                  sorted_crs      = new LinkedList<>(crs.values());
    // Records are sorted because HashMap order is undefined. For example, ids 7, 2 and 5 are
    // written as 2, 5, 7.
    sorted_crs.sort(new Comparator<ConfigurationRecord>() {
      @Override
      public int compare(ConfigurationRecord l_cr1, ConfigurationRecord l_cr2) {
        return Integer.compare(l_cr1.get_id(), l_cr2.get_id());
      }
    });
    for(ConfigurationRecord cr : sorted_crs) w_items.add(CConfigurationRecord.get_wobjs(cr));
    wresult.add(w_items);
    //
    return wresult;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public void exec() {
    // compareAndSet claims the flag atomically, so of two concurrent exec calls only one starts a
    // run.
    if(busy.compareAndSet(false, true)) {
      // The order is queued once here. Later progress updates and completion only call force,
      // relying on it already being in the queue.
      root_inst.get_communicator().add_order(_inst);
      root_inst.get_communicator().force();
      Thread                      thread        = new Thread(new Runnable() {
        @Override
        public void run() {
          root_inst.log(ELogType.ERR, "###1");
          //
          if(null == sei) {
            try {
              sei = (ServiceExecInstance)root_inst.get_loader().create_instance(EContentType.SERVICE_LIBRARY, service_type_id, root_inst);
            }
            catch(Exception ex) {
              root_inst.log(ELogType.ERR, ex);
              set_epr(EProcResult.FAULT);
            }
          }
          // A creation exception has already set FAULT, which is kept. A null instance without an
          // exception becomes UNSUPPORTED.
          if(null == sei) set_epr(EProcResult.FAULT == get_epr() ? EProcResult.FAULT : EProcResult.UNSUPPORTED);
          else try {
            EProcResult           _epr        = sei.init(null,
                                                         new ServiceHandler() {
                                                           @Override
                                                           public void iface_detector_attach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                                                             HashSet<InterfaceDetector>                        ids;
                                                             //
                                                             ids = root_inst.get_config().get_project().get_controller().get_detectors().get(l_eit);
                                                             //
                                                             if(null != ids) {
                                                               // Each detector registered for the interface type
                                                               // gets the handler, attached with false as its
                                                               // second argument.
                                                               for(InterfaceDetector id : ids) id.attach(l_idh, false);
                                                             }
                                                           }
                                                           //-------------------------------------------------------------------------------------------
                                                           @Override
                                                           public void iface_detector_dettach(EInterfaceType l_eit, InterfaceDetectHandler l_idh) {
                                                             HashSet<InterfaceDetector>                        ids;
                                                             //
                                                             ids = root_inst.get_config().get_project().get_controller().get_detectors().get(l_eit);
                                                             //
                                                             if(null != ids) {
                                                               for(InterfaceDetector id : ids) id.dettach(l_idh);
                                                             }
                                                           }
                                                           //-------------------------------------------------------------------------------------------
                                                           @Override
                                                           public void attach(LinkedList<PnPInfo> l_pnp_infos) {
                                                             // Each call queues a new PnPDevicesAddOrder with the
                                                             // next static serial number and forces sending.
                                                             root_inst.get_communicator().add_order(new PnPDevicesAddOrder(root_inst, l_pnp_infos));
                                                             root_inst.get_communicator().force();
                                                           }
                                                           //-------------------------------------------------------------------------------------------
                                                           @Override
                                                           public Instance load_instance(int l_vendor_id, int l_device_id, boolean l_is_gateway) {
                                                             // The vendor id fills the high 16 bits of the
                                                             // library id. For example, vendor 3 and device 10
                                                             // give (3 << 16) + 10 = 196618.
                                                             return root_inst.get_loader().create_instance(l_is_gateway ? EContentType.GATEWAY_LIBRARY : EContentType.DEVICE_LIBRARY,
                                                                                                           (l_vendor_id << 16) + l_device_id, root_inst);
                                                           }
                                                           //-------------------------------------------------------------------------------------------
                                                           @Override
                                                           public LinkedList<GatewayInstance> get_gateways(Integer l_vendor_id) {
                                                             Project  project                      = root_inst.get_config().get_project();
                                                             // Returns null with no project loaded. A null vendor
                                                             // id selects every gateway, and gateways without an
                                                             // instance are skipped.
                                                             if(null == project) return null;
                                                             //
                                                             LinkedList<GatewayInstance>
                                                                      result                       = new LinkedList<>();
                                                             for(Gateway gw : project.get_gateways().values())
                                                               if(null == l_vendor_id || gw.get_vendor_id() == l_vendor_id)
                                                                 if(null != gw.get_instance()) result.add(gw.get_instance());
                                                             //
                                                             return result;
                                                           }
                                                         });
            // exec runs only when init returned OK; any other init result becomes the final result
            // below.
            if(EProcResult.OK == _epr) {
              _epr = sei.exec(action,
                              crs,
                              sn,
                              lang,
                              new Instance.ProgressHandler() {
                                  // The last percentage sent; it is null until the first update.
                                  Integer                 percents = null;
                                  @Override
                                  public void update(EProcResult l_epr, int l_percents) {
                                    // Updates without a result are dropped unless progress rose by
                                    // at least 5 since the last one sent. For example, after 10, a
                                    // value of 13 is dropped and 15 is sent, and any drop below 10
                                    // is also ignored. An update with a result is always sent.
                                    if(null == l_epr && null != percents && (l_percents - percents) < 5) return;
                                    //
                                    percents                = l_percents;
                                    // Narrowed to byte; values from 0 to 100 fit unchanged.
                                    _inst.set_progress((byte)l_percents);
                                    if(null != l_epr) _inst.set_epr(l_epr);
                                    //
                                    root_inst.get_communicator().force();
                                  }
                              });
            }
            // IN_ORDER leaves the result unset here, so it can come through the progress handler
            // instead.
            if(EProcResult.IN_ORDER != _epr) set_epr(_epr);
          }
          catch(Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            set_epr(EProcResult.FAULT);
          }
          // The flag is cleared only after the result is set, including after a caught failure,
          // and the final force then reports that state.
          busy.set(false);
          root_inst.get_communicator().force();
        }
      });
      thread.start();
    }
    else {
      // A refused request finishes at once with BUSY and 100 percent. It is queued but not forced
      // here.
      set_epr(EProcResult.BUSY);
      set_progress((byte)100);
      root_inst.get_communicator().add_order(_inst);
    }
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public HashMap<Integer, ConfigurationRecord> get_crs() {
    // Returns the live map, not a copy.
    return crs;
  }

}
