/*
 * Timer task that computes an expiration cutoff from the project's expiration time and compares
 * the last OK timestamp of each enabled device's datashot with it. Any exception raised during a
 * pass is printed and logged, so it does not leave run.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.enums.ELogType;

import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;

/*
 * Класс следящий за затухшими устройствами
 */
public class ExpirationChecker extends TimerTask
{
    private c5277_instance inst;
    private Timer timer;
   
    public ExpirationChecker(c5277_instance l_inst)
    {
        inst = l_inst;
        timer=new Timer(true);
    }
   
    @Override
    public void run()
    {
        try
        {
            // Устройство считается затухшим, если от него не было данных дольше expiration_time минут
            long timestamp=inst.get_current_time()-inst.get_config().get_project().get_expiration_time()*60*1000L;
            for(Device device:inst.get_config().get_project().get_devices().values())
            {
                if(!device.get_enabled()) continue;
                Datashot datashot=device.get_datashot();
                if(datashot.get_last_data_timestamp()<timestamp)
                {
                }
            }
          
           
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            inst.log(ELogType.ERR, ex);
        }

    }
}
