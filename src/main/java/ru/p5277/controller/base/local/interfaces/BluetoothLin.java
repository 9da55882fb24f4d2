/*
 * Wraps a Bluetooth device, found through the shared tinyb manager, as an interface that only
 * receives data. connect runs a discovery, picks the device whose address matches the MAC_ADDRESS
 * parameter, and subscribes to its service-data notifications. Each notification is split per
 * service UUID into a Packet tagged with that UUID and passed to the current receive handler on a
 * new thread. disconnect clears the handler first, then unsubscribes and drops the device.
 * communicate offers no request/response exchange, and get_connected reports whether the manager
 * still lists the address.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiveHandler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.p5277.controller.base.c5277_instance;

import tinyb.BluetoothDevice;
import tinyb.BluetoothManager;
import tinyb.BluetoothNotification;

public class BluetoothLin extends RealInterface {
	/**
	 * Passed to the base constructor as this interface's timeout; the discovery wait in connect is
	 * a separate literal.
	 */
	public static final long TIMEOUT = 3000;
	
	private BluetoothDevice device = null;
	/**
	 * One manager for all instances; connect locks on it so discoveries started by several
	 * BluetoothLin objects do not overlap.
	 */
	private static final BluetoothManager manager = BluetoothManager.getBluetoothManager();
	private c5277_instance root_inst;
	/**
	 * Taken from MAC_ADDRESS, compared case-insensitively with discovered devices, and appended by
	 * toStrign.
	 */
	private String addr;
//----------------------------------------------------------------------------------------------------------------------
	public BluetoothLin(c5277_instance l_root_inst) throws Exception {
		super(EInterfaceType.BLUETOOTH, null, TIMEOUT);
		root_inst = l_root_inst;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult init(HashMap<Integer, String> l_params) {
		// Params are only stored here; the device lookup waits for connect.
		params = l_params;
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	public synchronized EProcResult connect(HashMap<Integer, String> l_params) {
		root_inst.log(ELogType.DBG, toStrign(), "connecting");
		try {
			// Covers connect before init, or init with null, so putAll has a map to merge into.
			if (null == params) {
				params = new HashMap<Integer, String>();
			}
			// Keys passed here override those stored by init.
			if (null != l_params) {
				params.putAll(l_params);
			}
			addr = params.get(EParamType.MAC_ADDRESS.get_id());
			
			// A device that is still connected is reused and no new discovery runs.
			if (null == device || !device.getConnected()) {
				synchronized (manager) {
					manager.startDiscovery();
					// Discovery runs for a fixed three seconds before the device list is read.
					Thread.sleep(3000);
					List<BluetoothDevice> list = manager.getDevices();
					if (null == list) {
						// A null list from the manager is reported as SENSELESS rather than
						// BAD_CONNECTION.
						return EProcResult.SENSELESS;
					}
					// Every device with the matching address gets a listener; if several match,
					// the last one stays in device.
					for (BluetoothDevice tmp : list) {
						if (tmp.getAddress().equalsIgnoreCase(addr)) {
							root_inst.log(ELogType.DBG, toStrign(), "got device:" + tmp.getName());
							device = tmp;
							
							device.setTrusted(true);
							// Captured so the anonymous listener can log under this interface's
							// name.
							BluetoothLin inst = this;
							device.enableServiceDataNotifications(new BluetoothNotification<Map<String,byte[]>>() {
								public void run(Map<String, byte[]> l_data_by_service_uuid) {
									root_inst.log(ELogType.DBG, inst.toStrign(), 
											"data event, services:" + l_data_by_service_uuid.size());
							
									for (String service_uuid : l_data_by_service_uuid.keySet()) {
										root_inst.log(ELogType.DBG, inst.toStrign(), 
												"data event, service UUID:" + service_uuid);

										// The handler is read once per service, so a concurrent
										// disconnect that nulls it cannot change it halfway
										// through a dispatch.
										final InterfaceReceiveHandler receive_handler = handler;
										if (null != receive_handler) {
											byte[] data = l_data_by_service_uuid.get(service_uuid);
											if (null != data) {
												root_inst.log(ELogType.DBG, inst.toStrign(), 
														"data event, service UUID:" + service_uuid + ", data:" + Utils.Bytes2Hex(data));
												
												final Packet packet = new Packet(data);
												// The service UUID is stored as the packet's
												// sequence number so the handler can tell services
												// apart.
												packet.set_seq_num(service_uuid);
												
												// Each packet is delivered on its own thread, which
												// keeps the notification callback short; packets can
												// therefore reach the handler out of order.
												new Thread(new Runnable() {
													public void run() {
														receive_handler.got_packet(packet);
													}
												}).start();
											}
										}
									}
								}
							});
						}
					}
					manager.stopDiscovery();
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
			// Discovery is also stopped on any failure so the adapter does not keep scanning.
			manager.stopDiscovery();
			root_inst.log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
		root_inst.log(ELogType.DBG, toStrign(), "connecting done");
		// OK only if a device matched, on this call or an earlier one; otherwise BAD_CONNECTION.
		return null == device ? EProcResult.BAD_CONNECTION : EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult disconnect() {
		root_inst.log(ELogType.DBG, toStrign(), "disconnecting");
		// Cleared before unsubscribing so callbacks still in flight find no handler and drop their
		// data.
		handler = null;
		if (null != device) {
			// Each step swallows its own error so the device reference is still cleared.
			try { device.disableServiceDataNotifications(); } catch (Exception ex) {}
			try { device.disconnect(); } catch (Exception ex) {}
			root_inst.log(ELogType.DBG, toStrign(), "disconnected");
			device = null;
		}
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	public synchronized Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent) {
		// Data arrives only through notifications, so a request/response exchange is answered with
		// UNSUPPORTED.
		return new Packet(EProcResult.UNSUPPORTED);
	}
//----------------------------------------------------------------------------------------------------------------------
	public AtomicBoolean get_connected() {
		// Checks presence in the manager's device list, not the link state of device; a null list
		// counts as not connected.
		boolean _connected = false;
		BluetoothManager manager = BluetoothManager.getBluetoothManager();
		List<BluetoothDevice> list = manager.getDevices();
		if (null != list) {
			for (BluetoothDevice tmp : list) {
				if (tmp.getAddress().equalsIgnoreCase(addr)) {
					_connected = true;
					break;
				}
			}
		}
		connected.set(_connected);
		return connected;
	}
//----------------------------------------------------------------------------------------------------------------------
	public String toStrign() {
		return super.toString() + (null == addr ? "" : (" " + addr));
	}
}
