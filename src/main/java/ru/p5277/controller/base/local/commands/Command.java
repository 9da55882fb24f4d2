/*
 * Represents one command addressed to a device channel, holding its type, source, parameter bytes,
 * timestamp and outcome. Subclasses start from the bare constructor, and one constructor takes an
 * explicit id. Another draws a fresh negative id from a shared counter, and a fourth reads its
 * fields from a received wObject and marks the command non-automatic. get_wobjs writes the fields
 * back into a wObject, with the parameter as hex text. The repeat counter and lost-records count
 * are advanced by the container that queues commands.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandSource;
import c5277_interfaces.enums.ECommandType;

import java.io.UnsupportedEncodingException;
import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class Command {
	/**
	 * Upper bound for has_next_repeate: with the counter starting at 1, calls return true, true,
	 * then false.
	 */
	public static final int						MAX_REPEATING=3;
	
	/**
	 * Shared by all instances and decremented for each locally numbered command, so those ids run
	 * -1, -2, -3 and so on.
	 */
	protected static final AtomicLong			id_counter=new AtomicLong(-1);
	protected c5277_instance					root_inst;
	protected Long								id;
	protected ECommandType						type;
	protected ECommandSource					source=ECommandSource.CLIENT;
	protected long								device_id;
	protected int								channel_num;
	protected byte[]							param;
	protected long								timestamp;
	
	private boolean								automatic=true;		//false for commands built from a received wObject
	/**
	 * Null means no outcome yet; the container treats null as pending in has_order and cancel.
	 */
	protected Boolean							result=null;
	private int									repeate_counter=1;
	/**
	 * Count of commands dropped from the front of the container's queue, recorded on the first
	 * surviving command.
	 */
	private int									lost_records=0;

	public Command(c5277_instance l_root_inst) {
		root_inst=l_root_inst;
	}
	
	public Command(c5277_instance l_root_inst,Long l_id,ECommandType l_type,long l_device_id,int l_channel_num,byte[] l_param,long l_timestamp) {
		root_inst=l_root_inst;
		id=l_id;
		type=l_type;
		device_id=l_device_id;
		channel_num=l_channel_num;
		param=l_param;
		timestamp=l_timestamp;
	}
	
	public Command(c5277_instance l_root_inst,ECommandSource l_source,ECommandType l_type,long l_device_id,int l_channel_num,byte[] l_param,long l_timestamp) {
		root_inst=l_root_inst;
		// getAndDecrement returns the value before decrementing, so the first command numbered
		// this way gets -1.
		id=id_counter.getAndDecrement();
		type=l_type;
		source=l_source;
		device_id=l_device_id;
		channel_num=l_channel_num;
		param=l_param;
		timestamp=l_timestamp;
	}
	
	public Command(c5277_instance l_root_inst,wObject l_wobj) throws Exception {
		root_inst=l_root_inst;
		
		id=l_wobj.get(wDict.ID).getLong(); 
		type=ECommandType.fromInt(l_wobj.get(wDict.TYPE_ID).getInteger());
		device_id=l_wobj.get(wDict.DEVICE_ID).getLong();
		channel_num=l_wobj.get(wDict.NUM).getInteger();
		param=null;
		String tmp=l_wobj.get(wDict.PARAM).getString();
		// An empty PARAM string leaves param null rather than an empty array, which mirrors
		// get_wobjs writing null as an empty string.
		if(!tmp.isEmpty()) param=Utils.parseHexBinary(tmp);
		timestamp=l_wobj.get(wDict.TIMESTAMP).getLong();
		
		automatic=false;
	}
	
	public wObject get_wobjs() throws UnsupportedEncodingException {
		wObject result=new wObject();
		result.add(new wNumber(wDict.ID,id));
		result.add(new wNumber(wDict.RESULT,this.result));
		result.add(new wNumber(wDict.NUM,channel_num));
		result.add(new wNumber(wDict.SOURCE_ID,source.get_id()));
		result.add(new wNumber(wDict.TIMESTAMP,timestamp));
		result.add(new wNumber(wDict.TYPE_ID,type.get_id()));
		result.add(new wNumber(wDict.DEVICE_ID,this.device_id));
		// A null parameter is sent as an empty string, which the wObject constructor reads back as
		// null.
		result.add(new wString(wDict.PARAM,null==param?"":Utils.printHexBinary(param)));
		result.add(new wNumber(wDict.LOST,this.lost_records));
		return result;
	}

	public int get_repeate_counter() {
		return repeate_counter;
	}

	public boolean has_next_repeate() {
		// Post-increment compares first and then advances, so each call uses up one attempt.
		return MAX_REPEATING>repeate_counter++;
	}
	
	public ECommandType get_type() {
		return type;
	}

	public long get_device_id() {
		return device_id;
	}

	public int get_channel_num() {
		return channel_num;
	}
	
	/**
	 * Returns the internal array itself, so a caller's changes to it show up in this command.
	 */
	public byte[] get_param() {
		return param;
	}
	
	public void set_parameter(byte[] l_param) {
		param=l_param;
	}

	public Boolean get_result() {
		return result;
	}
	
	public void set_result(Boolean l_result) {
		result=l_result;
	}

	public long get_timestamp() {
		return timestamp;
	}

	public void set_timestamp(long l_timestamp) {
		timestamp=l_timestamp;
	}

	public Long get_id() {
		return id;
	}
	
	public boolean is_automatic() {
		return automatic;
	}
	
	public void set_lost_records(int l_lost_records) {
		lost_records=l_lost_records;
	}
	
	public int get_lost_records() {
		return lost_records;
	}
	
	@Override
	public String toString() {
		// Gives type[device:channel], adding the hex parameter and the result only when they are
		// non-null, e.g. type[5:2] param:0A01, result:true.
		return type.toString()+"["+Long.toString(device_id)+":"+Integer.toString(channel_num)+"]"+
				(null==param?"":" param:"+Utils.printHexBinary(param))+
				(null==result?"":", result:"+result.toString())
				;
	}
}
