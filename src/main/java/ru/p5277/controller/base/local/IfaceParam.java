/*
 * Holds one interface parameter read from a project wObject: an extension id, a type id, an
 * optional subtype and a string value. parse_json builds the container that InterfaceInfo keeps
 * and skips items that fail to parse. get_fulltype_id packs type and subtype into one key, which
 * equality and InterfaceInfo's parameter map both use.
 */
package ru.p5277.controller.base.local;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class IfaceParam extends ProjectItem {
	private int 
		ext_param_id,
		type_id;
	private Integer subtype_id;
	private String value;
	
	/**
	 * EXT_PARAM_ID, TYPE_ID and VALUE are required; SUBTYPE_ID is optional and subtype_id stays
	 * null when it is absent.
	 */
	public IfaceParam(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, null, l_wobj);
		
		ext_param_id = l_wobj.get(wDict.EXT_PARAM_ID).getInteger();
		type_id = l_wobj.get(wDict.TYPE_ID).getInteger();
		if (l_wobj.contains(wDict.SUBTYPE_ID))
			subtype_id = l_wobj.get(wDict.SUBTYPE_ID).getInteger();
		value = l_wobj.get(wDict.VALUE).getString();
	}
	
	/**
	 * Each bad item is printed and skipped, so one broken parameter doesn't discard the rest;
	 * results are keyed by id.
	 */
	public static ProjectItemsContainer parse_json(c5277_instance l_root_inst, wObject l_wobj, ProjectItem l_parent) throws Exception {
		ProjectItemsContainer<IfaceParam> result = new ProjectItemsContainer<>(l_root_inst);
		
		for (wObject w_item: l_wobj.get(wDict.PARAMS).getItems()) {
			try {				
				IfaceParam item = new IfaceParam(l_root_inst, w_item);
				result.put(item.get_id(), item);
			} 
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		return result;				
	}

	@Override
	public wObject get_wobjs() throws Exception {
		wObject result = super.get_wobjs();
		result.add(new wNumber(wDict.EXT_PARAM_ID, ext_param_id));
		result.add(new wNumber(wDict.TYPE_ID, type_id));
		result.add(new wNumber(wDict.SUBTYPE_ID, subtype_id));
		result.add(new wString(wDict.VALUE, value));

		return result;
	}

	public int get_type_id() {
		return type_id;
	}

	public Integer get_subtype_id() {
		return subtype_id;
	}
	
	/**
	 * The subtype is shifted into bits 24 and up. For example, type 3 with subtype 2 gives 3 + (2
	 * << 24) = 33554435, and with no subtype the result is just 3.
	 */
	public int get_fulltype_id() {
		return type_id + ((null == subtype_id) ? 0 : (subtype_id << 24));
	}

	public String get_value() {
		return value;
	}

	public int get_ext_param_id() {
		return ext_param_id;
	}
	
	/**
	 * Returns false for null. Type and subtype are compared through the full type id, then the
	 * extension id and value; the item id is not compared.
	 */
	@Override
	public boolean equals(ProjectItem l_old_obj) throws Exception {
		boolean result, equal = true;
		IfaceParam old_obj = (IfaceParam)l_old_obj;
		if (null != old_obj) {
			equal &= get_fulltype_id() == old_obj.get_fulltype_id();
			equal &= ext_param_id == old_obj.get_ext_param_id();
			equal &= value.equals(old_obj.get_value());
			result = equal;
		}
		else
			result = equal = false;
		return result;
	}
	
	@Override	
	public String toString() {
		return 
			this.getClass().getSimpleName() +
			"[" +
			Long.toString(id) +
			"]" +
			" type_id:" +
			Integer.toString(type_id);
	}
}
