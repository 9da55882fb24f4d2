/*
 * Models a controller order: a task that is decoded from an incoming wObject message or built
 * locally, and that can be serialized back into a wObject. get_order reads TYPE_ID, builds the
 * subclass for that type and returns null if construction throws, after logging the exception. The
 * base exec only queues the order on a Device target and asks that device for an inquiry.
 * Subclasses override exec and get_wobjs and usually call super.get_wobjs first, so the common
 * fields (session, type, serial number, language, target id) lead every message. The protected
 * fields are read directly by subclasses.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.ELang;
import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.data.RepeateCounter;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.Gateway;
import ru.p5277.controller.base.local.ProjectItem;
import ru.p5277.controller.base.local.Service;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class Order extends RepeateCounter {
  //-----------------------------------------------------------------------------------------------------------------------------------------
  //Поля
  //-----------------------------------------------------------------------------------------------------------------------------------------
  protected c5277_instance     root_inst;                //Корень
  /**
   * Null for orders created locally or for messages without SESSION_ID; get_wobjs then leaves
   * SESSION_ID out.
   */
  protected Long               client_session_id;        //Идентификатор сессии клиента
  protected EControllerOrderType type                     = null; //Тип задания
  protected ProjectItem        item                       = null; //Цель
  /**
   * Integer rather than int, so a message without SN leaves it null and get_wobjs skips the field.
   */
  protected Integer            sn                         = null; //Серийный номер
  private   boolean            uid_addressing             = false; //Признак адресации по уникальному ID
  /**
   * Stays ENG unless the message carries LANG_ID.
   */
  protected ELang lang = ELang.ENG;
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public Order(c5277_instance l_root_inst, int l_sn, EControllerOrderType l_type) {
    // Locally built orders get no session and no target here; subclasses such as ServerBridgeOrder
    // assign item themselves.
    root_inst                                     = l_root_inst;
    sn                                            = l_sn;
    type                                          = l_type;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public Order(c5277_instance l_root_inst, Long l_client_session_id, EControllerOrderType l_type, wObject l_wobj) {
    // A null wobj skips all decoding, leaving sn and item null, uid_addressing false and lang ENG;
    // ScenarioEvent relies on this.
    root_inst                                     = l_root_inst;
    client_session_id                             = l_client_session_id;
    //
    if(null != l_wobj) {
      // Only keys present in the message overwrite the defaults. The target is then resolved from
      // the first key present, checked in the order SERVICE_ID, DEVICE_ID, GATEWAY_ID, and is
      // looked up in the matching project collection.
      if(l_wobj.contains(wDict.SN))                 sn                                            = l_wobj.get(wDict.SN).getInteger();
      if(l_wobj.contains(wDict.UID_ADDRESSING))     uid_addressing                                = l_wobj.get(wDict.UID_ADDRESSING).getBoolean();
      if(l_wobj.contains(wDict.LANG_ID))            lang = ELang.fromInt(l_wobj.get(wDict.LANG_ID).getInteger());
      //
      if     (l_wobj.contains(wDict.SERVICE_ID)) item = l_root_inst.get_config().get_project().get_services().get(l_wobj.get(wDict.SERVICE_ID).getLong());
      else if(l_wobj.contains(wDict.DEVICE_ID))  item = l_root_inst.get_config().get_project().get_devices().get( l_wobj.get(wDict.DEVICE_ID).getLong());
      else if(l_wobj.contains(wDict.GATEWAY_ID)) item = l_root_inst.get_config().get_project().get_gateways().get(l_wobj.get(wDict.GATEWAY_ID).getLong());
    }
    //
    type                                          = l_type;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  static public Order get_order(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
    Order                      result             = null;
    // This runs before the try block, so any exception from reading TYPE_ID reaches the caller
    // instead of being logged.
    EControllerOrderType       type               = EControllerOrderType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
    Long                       client_session_id  = null;
    
    // SESSION_ID is optional. Only some subclasses receive it: InquireOrder, LocalProjectOrder,
    // ServerBridgeOrder, LocalSCBOrder and ScenarioExecOrder are built without it.
    if(l_wobj.contains(wDict.SESSION_ID)) client_session_id = l_wobj.get(wDict.SESSION_ID).getLong();
    try {
      //Определим тип принятого задания
      switch(type) {
        case INFO:                result = new DeviceInfoOrder(          l_root_inst, client_session_id, l_wobj);             break;
        case FW_UPDATE:           result = new DeviceFWUpdateOrder(      l_root_inst, client_session_id, l_wobj);             break;
        // Returning here gives the same result as break, because only the return follows the
        // switch.
        case INQUIRE:             result = new InquireOrder(             l_root_inst, l_wobj);                                return result;
        // DISCOVERY, CONFIGURATION_GET and CONFIGURATION_SET all build a ConfigurationOrder, which
        // is passed the type to tell them apart.
        case DISCOVERY:           result = new ConfigurationOrder(       l_root_inst, client_session_id, type, l_wobj);       break;
        case CONFIGURATION_GET:
        case CONFIGURATION_SET:   result = new ConfigurationOrder(       l_root_inst, client_session_id, type, l_wobj);       break;
        case LOCAL_PROJECT_READ:  
        case LOCAL_PROJECT_RESET: result = new LocalProjectOrder(        l_root_inst, type, l_wobj);                          break;
        case SERVER_BRIDGE:       result = new ServerBridgeOrder(        l_root_inst, l_wobj);                                break;
        case SERVICE_EXEC:        result = new ServiceExecOrder(         l_root_inst, client_session_id, l_wobj);             break;
        case LOCAL_SCB_READ:
        case LOCAL_SCB_RESET:     result = new LocalSCBOrder(            l_root_inst, type, l_wobj);                          break;
        case BRIDGE_LINK_ACTIVATED:
        case BRIDGE_LINK_DEACTIVATED:
        case BRIDGE_DATAPACKET:
        case BRIDGE_CONNECT:
        case BRIDGE_DISCONNECT:   result = new BridgeOrder(              l_root_inst, client_session_id, type, l_wobj);       break;
        case VERSION_UPDATE:      result = new VersionUpdateOrder(       l_root_inst, client_session_id, type, l_wobj);       break;
        case EXTERNAL_SCENARIO_EXEC:
                                  result = new ScenarioExecOrder(        l_root_inst, type, l_wobj);                          return result;
        // Types not listed fall back to a plain Order, whose exec acts only on Device targets.
        default:                  result = new Order(                    l_root_inst, client_session_id, type, l_wobj);       break;
      }
    }
    catch(Exception ex) {
      // A failed construction is logged and null is returned, so callers must handle null.
      l_root_inst.log(ELogType.ERR, ex);
    }
    //
    return result;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public void exec() {
    // Orders with no target, or with a service or gateway target, do nothing here.
    if(null != item) {
      if(item instanceof Device) {
        ((Device)item).add_order(this);
        ((Device)item).inquiry_request(false);
      }
    }
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public wObject get_wobjs() throws Exception {
    wObject w_result                                   = new wObject();
    //
    if     (null != client_session_id) w_result.add(new wNumber(wDict.SESSION_ID,                client_session_id));
    // type must be non-null here and in toString, or these calls throw.
    w_result.add(new wNumber(wDict.TYPE_ID,                type.get_id()));
    if     (null != sn               ) w_result.add(new wNumber(wDict.SN,                        sn));
    // LANG_ID is always written, as ENG when the message had none. The target id follows under a
    // key chosen by the class of item, with ITEM_ID used for any other ProjectItem kind.
    w_result.add(new wNumber(wDict.LANG_ID,                lang.get_id()));
    //
    if     (item instanceof Service ) w_result.add(new wNumber(wDict.SERVICE_ID,                item.get_id()));
    else if(item instanceof Device  ) w_result.add(new wNumber(wDict.DEVICE_ID,                 item.get_id()));
    else if(item instanceof Gateway ) w_result.add(new wNumber(wDict.GATEWAY_ID,                item.get_id()));
    else if(null != item) w_result.add(new wNumber(wDict.ITEM_ID, item.get_id()));
    //
    return w_result;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public EControllerOrderType get_type() {
    return type;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ProjectItem get_item() {
    return item;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public boolean get_uid_addressing() {
    // True only when the decoded message set UID_ADDRESSING to true.
    return uid_addressing;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  public ELang get_lang() {
    return lang;
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
  @Override
  public String toString() {
    // The item part is appended only when a target is set, for example "Order, type:INFO".
    return(getClass().getSimpleName() + ", type:" + type.toString() + (null == item ? "" :", item:" + item.toString()));
  }
  //-----------------------------------------------------------------------------------------------------------------------------------------
}
