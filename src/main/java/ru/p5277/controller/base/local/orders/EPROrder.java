/*
 * Base order that keeps a processing result, IN_ORDER at first, and an optional progress byte. It
 * also tracks whether the latest change has been reported. Each setter stamps the current time,
 * informed() compares a send time with that stamp and marks the order as reported, and get_wobjs()
 * adds the result id and the progress.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;

import java.util.concurrent.atomic.AtomicLong;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;

public class EPROrder extends Order{
	private EProcResult epr=EProcResult.IN_ORDER;
	/**
	 * -1 means never changed, 0 means the latest change was reported, and any other value is the
	 * time of the last change.
	 */
	private AtomicLong modify_timestamp=new AtomicLong(-1);
	private Byte progress=null;
	
	public EPROrder(c5277_instance l_root_inst, Long l_session_id, EControllerOrderType l_type, wObject l_wobj){
		super(l_root_inst, l_session_id, l_type, l_wobj);
	}

	public void set_epr(EProcResult l_epr)
	{
		epr=l_epr;
		synchronized(modify_timestamp)
		{
			modify_timestamp.set(System.currentTimeMillis());
		}
	}
	
	public EProcResult get_epr()
	{
		return epr;
	}
	
	public void set_progress(Byte l_progresss)
	{
		progress=l_progresss;
		synchronized(modify_timestamp)
		{
			modify_timestamp.set(System.currentTimeMillis());
		}
	}
	
	public Byte get_progress()
	{
		return progress;
	}
	
	public boolean informed(long l_timestamp)
	{
		synchronized(modify_timestamp)
		{
			// Only a send time later than the last change counts; at -1 any time of 0 or more
			// qualifies, and once the stamp is 0 it holds until the next setter call.
			if(l_timestamp>modify_timestamp.get())
			{
				modify_timestamp.set(0);
				return true;
			}else
				return false;
		}
	}

	public boolean is_informed()
	{
		synchronized(modify_timestamp)
		{
			return 0==modify_timestamp.get();
		}
	}
	
	@Override
	public wObject get_wobjs() throws Exception {
		wObject wresult=super.get_wobjs();
		
		wresult.add(new wNumber(wDict.RESULT_ID, get_epr().get_id()));
		// Progress is written only after set_progress has been called.
		if(null!=progress){
			wresult.add(new wNumber(wDict.PROGRESS, progress));
		}
		
		return wresult;
	}
}
