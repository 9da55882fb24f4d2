/*
 * Applies a server inform request to the controller: controller type, server-side project and
 * scenario timestamps, license, orders and per-device commands, each handled only when its key is
 * in the body. Commands are gathered from all locations, grouped by device id, sorted by
 * timestamp, then queued on the matching project devices; EXECUTE commands for vendor 0, device 1
 * also go to the scenario dispatcher. The reply is OK, or FAULT if any step throws, and a
 * successful pass ends by forcing an exchange with the server.
 */
package ru.p5277.controller.base.network.functions;

import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.local.commands.Command;
import ru.p5277.controller.base.local.orders.Order;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class Inform extends Function
{
  public Inform(c5277_instance l_root_inst, wPacket l_reqv_packet)
  {
    super(l_root_inst, l_reqv_packet);
  }

  @Override
  public wPacket parse() throws Exception
  {
    wPacket result=new wPacket(EProtocolCode.OK);
    try
    {
      wObject body=reqv_packet.get_body();
      if(body.contains(wDict.TYPE_ID)) //Переводим контроллер в требуемое состояние
      {
        EControllerType new_ect=EControllerType.fromInt(body.get(wDict.TYPE_ID).getInteger());
        // Without a project the current type counts as RELEASED, so a RELEASED request then
        // changes nothing.
        EControllerType old_ect=(null==root_inst.get_config().get_project()?EControllerType.RELEASED:root_inst.get_config().get_project().get_controller().get_type());
        if(new_ect!=old_ect)
        {
          root_inst.log(ELogType.INF,"Controller type changed:"+old_ect+"->"+new_ect);
          // Only a switch to RELEASED resets the configuration; other type changes are just
          // logged.
          if(EControllerType.RELEASED==new_ect)
            root_inst.get_config().reset();
        }
      }
      if(body.contains(wDict.PROJECT_TIMESTAMP)) //Устанавливаем новое значение timestamp для проекта на сервере
        root_inst.get_communicator().set_server_project_timestamp(body.get(wDict.PROJECT_TIMESTAMP).getLong());
      if(body.contains(wDict.SCENARIOS_TIMESTAMP)) //Устанавливаем новое значение timestamp для сценариев на сервере
        root_inst.get_communicator().set_server_scenarios_timestamp(body.get(wDict.SCENARIOS_TIMESTAMP).getLong());
      // The license is stored with the current project's timestamp, so it is ignored while no
      // project is loaded.
      if(reqv_packet.get_body().contains(wDict.LICENSE)&&null!=root_inst.get_config().get_project())
        root_inst.get_config().set_license((byte[])reqv_packet.get_body().get(wDict.LICENSE).get_value(),root_inst.get_config().get_project().get_timestamp());
      if(reqv_packet.get_body().contains(wDict.ORDERS)) //Разбираем полученные команды
      {
        wArray w_orders=(wArray)reqv_packet.get_body().get(wDict.ORDERS);
        for(wObject w_order:w_orders.getItems())
        {
          // Orders run in array order; entries for which get_order returns null are skipped.
          Order order=Order.get_order(root_inst, w_order);
          if(null!=order)
          {
            root_inst.log("Executing "+order.toString());
            order.exec();
          }
        }
      }
      if(reqv_packet.get_body().contains(wDict.LOCATIONS)) //Разбираем полученные команды
      {
        HashMap<Long,LinkedList<Command>> commands_by_device_id=new HashMap<Long,LinkedList<Command>>();
        wArray w_locations=(wArray)reqv_packet.get_body().get(wDict.LOCATIONS);
        for(wObject w_location:w_locations.getItems())//!ДОДЕЛАТЬ , можно вводить защиту от дублирования
          if(w_location.contains(wDict.DEVICES))
            for(wObject jdevice:w_location.get(wDict.DEVICES).getItems())
            {
              long device_id=jdevice.get(wDict.ID).getLong();
              wArray w_commands=(wArray)jdevice.get(wDict.COMMANDS);
              // A device can appear in several locations; its commands are merged into one list.
              LinkedList<Command> commands=commands_by_device_id.get(device_id);
              if(null==commands)
              {
                commands=new LinkedList<Command>();
                commands_by_device_id.put(device_id,commands);
              }
              for(wObject w_command:w_commands.getItems())
              {
                Command command=new Command(root_inst,w_command);
                commands.add(command);
              }
              // The list is re-sorted after each device entry; Collections.sort is stable, so
              // commands with equal timestamps keep their arrival order.
              Collections.sort(commands,new Comparator<Command>()            //Сортируем полученные команды
              {
                @Override
                public int compare(Command l_item1,Command l_item2)
                {
                  return Long.compare(l_item1.get_timestamp(),l_item2.get_timestamp());
                }
              });
            }
        if(null!=root_inst.get_config().get_project())
          for(Long device_id:commands_by_device_id.keySet())
          {
            Device device=root_inst.get_config().get_project().get_devices().get(device_id);
            if(null!=device)
            {
              LinkedList<Command> commands=commands_by_device_id.get(device_id);
              // Devices that received an empty command array are skipped.
              if(!commands.isEmpty())
              {
                LinkedList<Command> commands_for_sd=new LinkedList<Command>();
                // Adding and selecting happen under the lock on the device's command container;
                // the dispatcher call comes after the lock is released.
                synchronized(device.get_commands_container())
                {
                  device.add_commands(commands);
                  for(Command command:commands)
                    if(0==device.get_vendor_id()&&1==device.get_device_id()&&ECommandType.EXECUTE==command.get_type())
                      commands_for_sd.add(command);
                }
                root_inst.get_scenario_dispatcher().add_commands(commands_for_sd);
                device.inquiry_request(false);
              }
            }
            else
              root_inst.log(ELogType.ERR,"!!! Inform function, parsing command failure - device is null< device_id:"+device_id);
          }
        else
          root_inst.log(ELogType.ERR,"!!! Inform function, parsing command failure - project is null");
      }
      // Reached only when no step above threw.
      root_inst.get_communicator().force(); //Форсируем выполнение обмена с сервером
    }
    catch(Exception ex)
    {
      root_inst.log(ELogType.ERR,ex);
      // The exception is handled here, so the caller receives a FAULT reply instead of an
      // exception.
      result=new wPacket(EProtocolCode.FAULT);
    }
    return result;
  }
}
