/*
 * Describes the interface through which a gateway or device is attached: its interface type, an
 * optional number and a container of IfaceParam values. It is read from and written back to the
 * project's wObject form. Gateway.init hands its type, number and parameter map to the parent
 * instance's get_next_iface. Devices and gateways look up their BUS_ADDR through
 * get_param_by_type.
 */
package ru.p5277.controller.base.local;

import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EParamType;

import java.util.HashMap;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wArray;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class InterfaceInfo extends ProjectItem {
	protected EInterfaceType type;
	protected Integer num = null;
	
	private ProjectItemsContainer<IfaceParam> params;
	
	public InterfaceInfo(c5277_instance l_root_inst, wObject l_wobj) throws Exception {
		super(l_root_inst, null, l_wobj);

		type = EInterfaceType.fromInt(l_wobj.get(wDict.IFACE_TYPE_ID).getInteger());
		// IFACE_NUM is read on every construction, replacing the null default.
		num = l_wobj.get(wDict.IFACE_NUM).getInteger();
		params = IfaceParam.parse_json(l_root_inst, l_wobj, this);
	}

	@Override
	public wObject get_wobjs() throws Exception {
		wObject result = super.get_wobjs();
		result.add(new wNumber(wDict.IFACE_TYPE_ID, type.get_id()));
		result.add(new wNumber(wDict.IFACE_NUM, num));
		wArray w_params = new wArray(wDict.PARAMS);
		for (IfaceParam iface_param: params.values())
			w_params.add(iface_param.get_wobjs());
		result.add(w_params);
		
		return result;
	}

	public EInterfaceType get_type() {
		return type;
	}

	public Integer get_num() {
		return num;
	}

	public ProjectItemsContainer<IfaceParam> get_params() {
		return params;
	}
	
	/**
	 * Returns the first parameter whose plain type id matches, in container order, ignoring
	 * subtype; returns null if none matches.
	 */
	public IfaceParam get_param_by_type(EParamType l_type) {
		IfaceParam result = null;
		for (IfaceParam param: params.values()) {
			if (param.get_type_id() == l_type.get_id()) {
				result = param;
				break;
			}
		}		
		return result;		
	}
	
	/**
	 * Keys use the full type id, so parameters sharing type and subtype collapse into one entry
	 * and the last one iterated wins.
	 */
	public HashMap<Integer, String> get_params_map() {
		HashMap<Integer, String> result = new HashMap<>();
		for (IfaceParam param: params.values())
			result.put(param.get_fulltype_id(), param.get_value());
		
		return result;
	}

	/**
	 * Returns false for null. A null number equals only a null number, and parameters are compared
	 * through the container's own equals.
	 */
	@Override
	public boolean equals(ProjectItem l_old_obj) throws Exception {
		boolean result, equal = true;
		InterfaceInfo old_obj = (InterfaceInfo)l_old_obj;
		if (null != old_obj) {
			equal &= (type == old_obj.get_type());
			equal &= (null == num) ? (null == old_obj.get_num()) : num.equals(old_obj.get_num());
			equal &= params.equals(old_obj.get_params());
			result = equal;
		}
		else
			result = equal = false;
		return result;
	}
	
	@Override	
	public String toString() {
		return 
			type.toString() +
			((null == num) ? "" : ("[" + Integer.toString(num) + "]"));
	}
}
