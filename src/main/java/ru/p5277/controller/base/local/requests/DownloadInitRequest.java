/*
 * Asks the server to start downloading one content type, sending the session id and the content
 * type id. An OK reply supplies the content id and total length, which are kept in fields and read
 * through the getters after exec. INVALID_SESSION closes the session and returns false. DELETED
 * disables the communicator but still returns true.
 */
package ru.p5277.controller.base.local.requests;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EContentType;
import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.Session;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EState;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class DownloadInitRequest extends Request
{
	private EContentType ect;
	/**
	 * id and length are filled only by an OK reply and stay 0 after a failure or a DELETED reply,
	 * so check get_resp_code before using them.
	 */
	private long id;
	private int length;
	
	
	public DownloadInitRequest(c5277_instance l_root_inst,Session l_session,EContentType l_ect)
	{
		super(l_root_inst,l_session);
		this.ect=l_ect;
	}
	
	@Override
	public boolean exec()
	{
		try
		{
			wObject w_body=new wObject(wDict.BODY);
			w_body.add(new wNumber(wDict.SESSION_ID,session.get_id()));
			w_body.add(new wNumber(wDict.CONTENT_TYPE_ID,ect.get_id()));
			root_inst.log(ELogType.INF,"COMM",toString());
			reqv_packet=new wPacket(2,root_inst.get_wc().get_seq_num(),EProtocolCode.DOWNLOAD_INIT,w_body);
			wPacket resp_packet=root_inst.get_wc().communicate(reqv_packet);
			
			root_inst.log(ELogType.INF,"COMM",toString()+" resp:"+EProtocolCode.fromId(resp_packet.get_code()));
			resp_code=EProtocolCode.fromId(resp_packet.get_code());
			if(EProtocolCode.OK==resp_code)
			{
				wObject body=resp_packet.get_body();
				id=body.get(wDict.ID).getLong();
				length=body.get(wDict.LENGTH).getInteger();
				return true;
			}
			if(EProtocolCode.INVALID_SESSION.get_id()==resp_packet.get_code())
			{
				session.close();
				return false;
			}
			if(EProtocolCode.DELETED.get_id()==resp_packet.get_code())
			{
				root_inst.get_communicator().set_state(EState.DISABLED);
				// This returns true while id and length are still 0.
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			root_inst.log(ELogType.ERR,ex);
		}
		return false;
	}

	public Session get_session() { return session; }
	public EContentType get_ect() { return ect; }
	public long get_id() { return id; }
	public int get_length() { return length; }

}
