/*
 * Keeps a device's current snapshot: the latest measures keyed by integer type id, the network
 * status, the time the status was last set and the time it was last OK, plus queued archive
 * records and events. set_network_status drives both timestamps and clears the informed flag
 * whenever the status changes. get_wobj and get_full_measures read this state to build output,
 * adding the snapshot time and the status as two extra measures. Live measures are written out by
 * get_wobj only while the status is OK.
 */
package ru.p5277.controller.base.data;

import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.ENetworkStatus;
import c5277_interfaces.events.ArchEvent;
import c5277_interfaces.events.EventEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EIntMeasureType;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Datashot extends RepeateCounter
{
    private c5277_instance inst;

    /**
     * Updated only when set_network_status receives OK, so it holds the last time the device was
     * reported OK; it stays 0 until that first happens.
     */
    private long last_data_timestamp; // нужена для формирования состояния устройства (находим прошло время от последней успешной операции
    /**
     * Set to the current time on every set_network_status call, whatever the status.
     */
    private final AtomicLong timestamp; // Значение timestamp для данных заснапшеных со стека

    private ENetworkStatus network_status; // Состояние подключения (если не OK, то новые значения не присылаются в значениях только старые - актуальны на last_data_timestamp)
    /**
     * This class never puts entries into the map itself; get_measures hands out the live map, not
     * a copy.
     */
    private HashMap<Integer,Object> measures; // коллекция из актуальных значений // latest event значения
    private LinkedList<ArchEvent> arch_measures; // Архивные данные (должны быть отдельно доступны)
    private LinkedList<EventEvent> event_measures; // Архивные данные (должны быть отдельно доступны)


    /**
     * Cleared by set_network_status on any status change and set only by set_informed, so it stays
     * true only while the status is unchanged since the last set_informed call.
     */
    private boolean informed;
    private boolean empty;

    public Datashot(c5277_instance l_inst)
    {
        inst=l_inst;
     
        last_data_timestamp=0;
        timestamp=new AtomicLong(0);
       
       
        network_status =ENetworkStatus.READY;
       
        measures=new HashMap();

        arch_measures=new LinkedList();
        event_measures=new LinkedList();
       
        informed=false;
        empty=false;
    }

    public void set_network_status(ENetworkStatus l_network_status)
    {
        // Example: informed is true and the status is READY; a call with OK compares READY with
        // OK, gets false, and informed becomes false. A second call with OK leaves informed as it
        // is.
        informed &= (network_status == l_network_status);
        network_status = l_network_status;
        if(ENetworkStatus.OK==network_status)
            last_data_timestamp=inst.get_current_time();
       
        timestamp.set(inst.get_current_time());
       
       
        network_status=l_network_status;
    }

    public ENetworkStatus get_network_status() { return network_status; }
    public HashMap<Integer, Object> get_measures() { return measures; }
    public HashMap<Integer, Object> get_full_measures()
    {
        // The copy keeps the two extra entries below out of the live map; the value objects are
        // shared with it.
        HashMap<Integer, Object> result=new HashMap(measures);
        // These puts come after the copy, so they replace any measure stored under the same ids.
        result.put(EIntMeasureType.SHOT_TIMESTAMP.get_id(), timestamp.longValue());
        result.put(EIntMeasureType.NETWORK_STATUS.get_id(), network_status.get_id());
        return result;
    }
    public void add_arch_measures(ArchEvent l_event)
    {
        arch_measures.add(l_event);
      
    }
    public void add_event(EventEvent l_event)
    {
        event_measures.add(l_event);
      
    }
       
    /**
     * Adds three arrays to the given device object: MEASURES, ARCH_MEASURES and EVENTS. Measure
     * values are written as strings through toString, and a null value stays null.
     */
    public void get_wobj(wObject l_jdevice) throws UnsupportedEncodingException
    {
      
        wArray jmeasures=new wArray(wDict.MEASURES);
        wObject w_item;
       
        // The snapshot time and the network status always come first, even when the status is not
        // OK.
        w_item=new wObject();
        w_item.add(new wNumber(wDict.TYPE_ID,EIntMeasureType.SHOT_TIMESTAMP.get_id()));
        w_item.add(new wNumber(wDict.VALUE,timestamp.get()));
        jmeasures.add(w_item);
       
        w_item=new wObject();
        w_item.add(new wNumber(wDict.TYPE_ID,EIntMeasureType.NETWORK_STATUS.get_id()));           
        w_item.add(new wNumber(wDict.VALUE, network_status.get_id()));
        jmeasures.add(w_item);
       
        // Compares ids rather than enum constants; with any status but OK, only the two entries
        // above are sent.
        if(ENetworkStatus.OK.get_id()==network_status.get_id())
        {
            for(Integer measure_id:measures.keySet())
            {
                w_item=new wObject();
                w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                Object measure=measures.get(measure_id);
                w_item.add(new wString(wDict.VALUE, (null==measure)?null:measure.toString()));
                jmeasures.add(w_item);
            }
        }
       
        l_jdevice.add(jmeasures);
      
      
          //wDict.ARCH_MEASURES,wDict.TIMESTAMP,wDict.IS_OVERFLOW,wDict.ITEMS[wDict.ITEM]{wDict.TYPE_ID,wDict.VALUE}
          wArray w_arch_measures=new wArray(wDict.ARCH_MEASURES);
          // Each archive record becomes an object with its timestamp, overflow flag and an ITEMS
          // array holding one ITEM per measure id. The whole list is written on every call.
          for(ArchEvent event:arch_measures)
          {
              wObject w_arch_measure=new wObject();
             
              w_arch_measure.add(new wNumber(wDict.TIMESTAMP, event.get_timestamp()));
              w_arch_measure.add(new wNumber(wDict.IS_OVERFLOW, event.is_overflow()));
             
              wArray w_items=new wArray(wDict.ITEMS);
              for(Integer measure_id:event.get_measures().keySet())
              {
                  w_item=new wObject(wDict.ITEM);
                  w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                  Object measure=event.get_measures().get(measure_id);
                  w_item.add(new wString(wDict.VALUE, (null==measure)?null:measure.toString()));
                  w_items.add(w_item);
              }
             
              w_arch_measure.add(w_items);
              w_arch_measures.add(w_arch_measure);
          }
          l_jdevice.add(w_arch_measures);
         
          wArray w_events=new wArray(wDict.EVENTS);
          // Events use the same layout as archive records, only under the EVENTS key.
          for(EventEvent event:event_measures)
          {
              wObject w_event=new wObject();
             
              w_event.add(new wNumber(wDict.TIMESTAMP, event.get_timestamp()));
              w_event.add(new wNumber(wDict.IS_OVERFLOW, event.is_overflow()));
             
              wArray w_items=new wArray(wDict.ITEMS);
              for(Integer measure_id:event.get_measures().keySet())
              {
                  w_item=new wObject(wDict.ITEM);
                  w_item.add(new wNumber(wDict.TYPE_ID,measure_id));
                  Object measure=event.get_measures().get(measure_id);
                  w_item.add(new wString(wDict.VALUE, (null==measure)?null:measure.toString()));
                  w_items.add(w_item);
              }
             
              w_event.add(w_items);
              w_events.add(w_event);
          }
          l_jdevice.add(w_events);
      
      
      
    }
       
    public boolean is_informed() { return informed; }
    public void set_informed() { informed=true; }
   
    public boolean is_empty() { return empty; }
    public void set_empty() { empty=true; }
   
    public long get_timestamp() { return timestamp.get(); }
    public long get_last_data_timestamp() { return last_data_timestamp; }

    // toString
    @Override
    public String toString()
    {
        StringBuilder result=new StringBuilder();
        // Each key packs a type id in its low 24 bits and a sub-index above them. Example: key
        // 0x02000005 gives " [5.2]", then the EMeasureType name for 5, "=", the value and a comma;
        // key 5 gives just " [5]".
        for(Integer measure_type_id:measures.keySet())
        {
            result.append(" [");
            result.append(Integer.toString(measure_type_id&0xffffff));
            if(0!=measure_type_id>>24)
            {
                result.append(".");
                result.append((measure_type_id>>24));
            }
            result.append("]");
            result.append(EMeasureType.fromInt(measure_type_id&0xffffff).toString());
            result.append("=");
            Object measure=measures.get(measure_type_id);
            result.append((null==measure)?"null":measure.toString());
            result.append(",");
        }
        // Drops the trailing comma; an empty map leaves the builder empty, so this step is
        // skipped.
        if(0!=result.length()) result.deleteCharAt(result.length()-1);
        return result.toString();
    }
}
