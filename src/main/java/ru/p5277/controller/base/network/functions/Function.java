/*
 * Base for handlers of server requests: get maps a packet's protocol code to a handler, and parse
 * turns the request into a reply packet.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public abstract class Function
{
  protected c5277_instance root_inst;
  protected wPacket reqv_packet;
//===========================================================================
  public static Function get(c5277_instance l_root_inst,wPacket l_reqv_packet)
  {
    switch(EProtocolCode.fromId(l_reqv_packet.get_code()))
    {
      case CNTR_INFORM:
        return new Inform(l_root_inst, l_reqv_packet);
      default:
        // Codes without a handler are logged masked to 16 bits and yield null, which
        // FunctionManager turns into an UNSUPPORTED reply.
        l_root_inst.log(ELogType.ERR, "Not supported request code: " + Integer.toString(l_reqv_packet.get_code() & 0xffff));
    }
    return null;
  }
 //===========================================================================
  public Function(c5277_instance l_root_inst,wPacket l_reqv_packet)
  {
    root_inst=l_root_inst;
    reqv_packet=l_reqv_packet;
  }
 //===========================================================================
  public abstract wPacket parse() throws Exception;
}
