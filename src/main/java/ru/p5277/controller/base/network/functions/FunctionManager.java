/*
 * Runs one incoming request through Function and returns a reply that carries the request's serial
 * number.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class FunctionManager
{
  public static wPacket exec(c5277_instance l_root_inst,wPacket l_reqv_packet)
  {
    wPacket resp_packet=null;
    try
    {
      Function function=Function.get(l_root_inst,l_reqv_packet);
      if(null!=function)
        resp_packet=function.parse();
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      l_root_inst.log(ELogType.ERR,ex);
      resp_packet=new wPacket(EProtocolCode.FAULT);
    }
    // A missing handler or a null result gives UNSUPPORTED; an exception has already given FAULT.
    if(null==resp_packet)
      resp_packet=new wPacket(EProtocolCode.UNSUPPORTED);
    // Copying the serial number ties the reply to its request.
    resp_packet.set_sn(l_reqv_packet.get_sn());
    return resp_packet;
  }
}
