/*
 * Function subclass whose constructor and parse both throw UnsupportedOperationException;
 * Function.get does not create it.
 */
package ru.p5277.controller.base.network.functions;

import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wPacket;

public class ScenariosSet extends Function
{
  public ScenariosSet(c5277_instance l_root_inst, wPacket l_reqv_packet)
  {
    super(l_root_inst, l_reqv_packet);
    throw new UnsupportedOperationException();
  }

  @Override
  public wPacket parse() throws Exception
  {
    throw new UnsupportedOperationException();
  }
}
