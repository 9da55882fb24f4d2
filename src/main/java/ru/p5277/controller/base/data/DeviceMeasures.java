/*
 * Holds one device's id, uid, timestamp and a map of measures keyed by integer type id, and hands
 * the map out only as a read-only view.
 */
package ru.p5277.controller.base.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DeviceMeasures
{
  private long id;
  private String uid;
  protected long timestamp;
  protected Map<Integer, Object> measures;

  public DeviceMeasures(long l_id,String l_uid,long l_timestamp)
  {
    id=l_id;
    uid=l_uid;
    timestamp=l_timestamp;
    measures = new HashMap();
  }

  public DeviceMeasures(long l_id, String l_uid, long l_timestamp,HashMap<Integer,Object> l_measures)
  {
      id=l_id;
      uid=l_uid;
      timestamp=l_timestamp;
      // Keeps the caller's map itself, not a copy, so later changes to that map show through
      // get_measures.
      measures = l_measures;
  }

  /**
   * Получение коллекции всех измерений
   * @return коллекция всех измерений
   */
  public final Map<Integer, Object> get_measures() { return Collections.unmodifiableMap(measures); }
  public long get_timestamp() { return timestamp; }
 
  public long get_id() { return id; }
  public final String get_uid() { return uid; }
}
