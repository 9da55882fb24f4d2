/*
 * Handles a server order that carries the id and length of a last-version content item. The
 * constructor reads both optional fields from the order object, and exec starts a new
 * LastVersionDownloader with them. Before that, exec shuts down any downloader already registered
 * under LAST_VERSION. It then registers the new downloader with the communicator under that
 * content type.
 */
package ru.p5277.controller.base.local.orders;

import ru.p5277.common.EContentType;
import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;
import ru.p5277.controller.base.local.Project;
import ru.p5277.controller.base.network.download.Downloader;
import ru.p5277.controller.base.network.download.LastVersionDownloader;
import ru.pp.w5277c.wprot.wObject;

public class VersionUpdateOrder extends Order
{
	/**
	 * Each stays null when the order lacks its field, and exec then does nothing.
	 */
	private Long id;
	private Integer length;
	public VersionUpdateOrder(c5277_instance l_root_inst,Long l_session_id,EControllerOrderType l_type,wObject l_worder) throws Exception
	{
		super(l_root_inst,l_session_id,l_type,l_worder);
		if(l_worder.contains(wDict.ID)) id=l_worder.get(wDict.ID).getLong();
		if(l_worder.contains(wDict.LENGTH)) length=l_worder.get(wDict.LENGTH).getInteger();
	}
	
	@Override
	public void exec()
	{
		// Both fields are required, so an order carrying only one of them is ignored.
		if(null==id || null==length) return;
		Project project=root_inst.get_config().get_project();
		if(null==project) return;
		// Controllers of type CLOUD, RELEASED, MOBILE_DEVICE or BY_CLIENT never start a version
		// download; only other controller types reach the downloader.
		if(null!=project && EControllerType.CLOUD==project.get_controller().get_type()) return;
		if(null!=project && EControllerType.RELEASED==project.get_controller().get_type()) return;
		if(null!=project && EControllerType.MOBILE_DEVICE==project.get_controller().get_type()) return;
		if(null!=project && EControllerType.BY_CLIENT==project.get_controller().get_type()) return;
		Downloader downloader=root_inst.get_communicator().get_downloader(EContentType.LAST_VERSION);
		// The previous last-version download is stopped before it is replaced, so its downloader
		// does not keep running once this one takes over the content type.
		if(null!=downloader) downloader.shutdown();
		downloader=new LastVersionDownloader(root_inst,id,length);
		// The new downloader is registered before it is started.
		root_inst.get_communicator().add_downaloder(EContentType.LAST_VERSION,downloader);
		downloader.start();
	}
}
