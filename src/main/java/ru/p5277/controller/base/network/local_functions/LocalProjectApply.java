/*
 * Replaces the controller project with one sent by the client and saves the configuration. The new
 * project is stamped with the negated current time and completed with sections copied from the
 * current project. It then gets a license recomputed from the old license and both timestamps, and
 * is installed and saved.
 */
package ru.p5277.controller.base.network.local_functions;

import c5277_interfaces.enums.ELogType;

import ru.p5277.common.EProtocolCode;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Project;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wPacket;

public class LocalProjectApply extends Function
{
	public LocalProjectApply(c5277_instance l_root_inst, wPacket l_reqv_packet, String l_remote_addr)
	{
		super(l_root_inst, l_reqv_packet, l_remote_addr);
	}

	@Override
	public wPacket parse() throws Exception
	{
		wPacket resp_packet = new wPacket(EProtocolCode.UNSUPPORTED);
		
		if(null == this.session_id) return new wPacket(EProtocolCode.INVALID_SESSION);
		
		try
		{
			wObject w_project = this.reqv_packet.get_body().get(wDict.PROJECT);
			
			w_project.put(new wNumber(wDict.TIMESTAMP, System.currentTimeMillis() * -1L)); // Дата задается как отрицательная
			Project old_project = this.root_inst.get_config().get_project();
			// PROJECT_READ leaves the DB parts out: take them from the current project
			if(null != old_project)
			{
				wObject w_old_project = old_project.get_wobjs(false, true);
				// Only keys the client did not send are copied, so a section sent by the client
				// wins over the current one.
				for(wDict key : new wDict[] {wDict.EXP_TIME, wDict.CNTR_IFACES, wDict.GW_IFACES, wDict.GW_TYPES, wDict.DEVICE_TYPES})
				{
					if(!w_project.contains(key)) w_project.add(w_old_project.get(key));
				}
			}
			Project new_project = new Project(this.root_inst, w_project);
			
			// Обновляем лицензию
			if(null != old_project)
			{
				// Runs only when a project already exists and reads that project's controller.
				// With no previous project, the new one keeps the license it was built with.
				byte[] license = this.root_inst.get_config().update_license(old_project.get_controller().get_license(),
						old_project.get_timestamp(),
						new_project.get_timestamp());
				new_project.get_controller().set_license(license);
			}
			
			// Подтверждаем изменения
			this.root_inst.get_config().set_project(new_project);
			// The project is installed before save runs, so an exception in save is reported as
			// FAULT after the switch has already taken place.
			this.root_inst.get_config().save();
			
			resp_packet = new wPacket(EProtocolCode.OK);
		}
		catch(Exception ex)
		{
			// Any exception while building, licensing or saving ends here; the caller sees FAULT,
			// not the exception.
			this.root_inst.log(ELogType.ERR, ex);
			
			resp_packet = new wPacket(EProtocolCode.FAULT);
		}

		return resp_packet;
	}

}
