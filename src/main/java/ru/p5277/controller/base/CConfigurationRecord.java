/*
 * Converts configuration records to and from the wprot wObject tree, keyed by wDict constants. The
 * constructor fills the inherited record fields from a parsed wObject. get_wobjs builds a new
 * wObject from any record, with a nested ITEMS array for the id-to-value list.
 */
package ru.p5277.controller.base;

import c5277_configuration.ConfigurationRecord;
import c5277_configuration.EKeyword;

import c5277_interfaces.enums.EConfigurationRecordType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class CConfigurationRecord extends ConfigurationRecord {
  @SuppressWarnings("ConvertToTryWithResources")
  public CConfigurationRecord(
    wObject l_wobj
  ) throws
    Exception {
    // The type falls back to DEFAULT only when TYPE_ID is absent, while ID, NAME, VALUE, DATA,
    // REGEX, READ_ONLY and UPDATED are read without a presence check.
    type = EConfigurationRecordType.DEFAULT;
    if(l_wobj.contains(wDict.TYPE_ID)) {
      type = EConfigurationRecordType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
    }
    id = l_wobj.get(wDict.ID).getInteger();
    name = l_wobj.get(wDict.NAME).getString();
    value = l_wobj.get(wDict.VALUE).getString();
    extdata = l_wobj.get(wDict.DATA).getString();
    // ITEMS is optional: when it is missing, list keeps its inherited value. Otherwise each item's
    // ID/VALUE pair becomes a map entry, and a repeated ID keeps the last value read.
    wObject wlist = l_wobj.get(wDict.ITEMS);
    if(null != wlist) {
      list = new HashMap<>();
      for(wObject witem : wlist.getItems()) {
        list.put(witem.get(wDict.ID).getInteger(), witem.get(wDict.VALUE).getString());
      }
    }
    regex = l_wobj.get(wDict.REGEX).getString();
    read_only = l_wobj.get(wDict.READ_ONLY).getBoolean();
    updated = l_wobj.get(wDict.UPDATED).getBoolean();
    // The keyword is set only when KEY is present and holds a non-null integer, so a record can
    // carry no keyword.
    if(l_wobj.contains(wDict.KEY)) {
      Integer keyword_id = l_wobj.get(wDict.KEY).getInteger();
      if(null != keyword_id) {
        keyword = EKeyword.fromInt(keyword_id);
      }
    }
  }

  @SuppressWarnings("ConvertToTryWithResources")
  public static wObject get_wobjs(
    ConfigurationRecord l_cr
  ) throws
    Exception {
    wObject wresult = new wObject();
    wresult.add(new wNumber(wDict.TYPE_ID, l_cr.get_type().get_id()));
    wresult.add(new wNumber(wDict.ID, l_cr.get_id()));
    wresult.add(new wString(wDict.NAME, l_cr.get_name()));
    wresult.add(new wString(wDict.VALUE, l_cr.get_value()));
    wresult.add(new wString(wDict.DATA, l_cr.get_extdata()));
    // The ITEMS array is added even when the list is null or empty, so the output always contains
    // the key, possibly with no items.
    wArray wlist = new wArray(wDict.ITEMS);
    if((null != l_cr.get_list()) && (!l_cr.get_list().isEmpty())) {
      for(Integer key : l_cr.get_list().keySet()) {
        wObject witem = new wObject();
        witem.add(new wNumber(wDict.ID, key));
        witem.add(new wString(wDict.VALUE, l_cr.get_list().get(key)));
        wlist.add(witem);
      }
    }
    wresult.add(wlist);
    wresult.add(new wString(wDict.REGEX, l_cr.get_regex()));
    wresult.add(new wNumber(wDict.READ_ONLY, l_cr.is_readonly()));
    wresult.add(new wNumber(wDict.UPDATED, l_cr.is_updated()));
    // A missing keyword is written as a KEY number with a null value rather than leaving the key
    // out.
    wresult.add(new wNumber(wDict.KEY, (null == l_cr.get_keyword() ? null : l_cr.get_keyword().get_id())));
    return wresult;
  }
}
