/*
 * Firmware update for one Device. exec() queues the order on the device and starts a Downloader
 * for the image given by id and length. The download handler passes the image and the expected CRC
 * to the device's fw_update. It reports progress and the final result by setting them here and
 * adding the order back to the device's order queue.
 */
package ru.p5277.controller.base.local.orders;

import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;

import ru.p5277.common.EControllerOrderType;
import ru.p5277.common.wDict;
import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Device;
import ru.p5277.controller.base.network.download.DownloadHandler;
import ru.p5277.controller.base.network.download.Downloader;
import ru.pp.w5277c.wprot.wObject;

public class DeviceFWUpdateOrder extends EPROrder{
	private long download_uid;
	private int download_length;
	private byte[] firmware_crc;
	/**
	 * Lets the anonymous handlers reach this order.
	 */
	private DeviceFWUpdateOrder _inst=this;
	private final DownloadHandler download_handler=new DownloadHandler(){
		@Override
		public void done(byte[] l_data) {
			try {
				// fw_update's return value is stored as the result before the order is queued
				// again.
				_inst.set_epr(((Device)item).fw_update(l_data, firmware_crc, new Instance.ProgressHandler(){
					Integer percents = null;
					public void update(EProcResult l_epr, int l_percents){
						// Reports on the first call, on any final result, or after a gain of at
						// least 5 percent; from 10, a 14 is skipped and a 15 is reported.
						if((null!=l_epr) || (null==percents) || ((l_percents-percents)>=5)){
							percents=l_percents;
							_inst.set_progress((byte) l_percents);
							if((null!=l_epr)){
								_inst.set_epr(l_epr);
							}
							((Device)item).add_order(_inst);
						}
					}
				}));
				((Device)item).add_order(_inst);
			} catch (Exception ex) {
				// Any failure while handling the downloaded data ends the order as FAULT.
				root_inst.log(ex);
				_inst.set_epr(EProcResult.FAULT);
				((Device)item).add_order(_inst);
			}			
		}
		@Override
		public void timeout() {
			set_epr(EProcResult.TIMEOUT);
			((Device)item).add_order(_inst);
		}
		@Override
		public void cancelled() {
			set_epr(EProcResult.REJECTED);
			((Device)item).add_order(_inst);
		}};
	
	public DeviceFWUpdateOrder(c5277_instance l_root_inst, Long l_client_session_id, wObject l_worder) throws Exception {
		super(l_root_inst, l_client_session_id, EControllerOrderType.FW_UPDATE, l_worder);
		download_uid=l_worder.get(wDict.ID).getLong();
		download_length=l_worder.get(wDict.LENGTH).getInteger();		
		firmware_crc=l_worder.get(wDict.CRC).getBytes();
	}

	/**
	 * Looks up the device by id; with an unknown id, item is null and exec() answers INVALID_DATA.
	 */
	public DeviceFWUpdateOrder(c5277_instance l_root_inst, long l_device_id) {
		super(l_root_inst, null, EControllerOrderType.FW_UPDATE, null);
		item=l_root_inst.get_config().get_project().get_devices().get(l_device_id);
	}

	@Override
	public void exec() {
		if(null!=item){
			((Device)item).add_order(this);
			new Downloader(root_inst, null, download_uid, download_length, download_handler).start();
		}else{
			set_epr(EProcResult.INVALID_DATA);
			// With no device to queue on, the failed order goes straight back through the
			// communicator.
			root_inst.get_communicator().add_order(this);
		}
	}
}
