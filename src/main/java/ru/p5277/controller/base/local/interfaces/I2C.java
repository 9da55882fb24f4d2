/*
 * Drives one pi4j I2C bus, whose number is fixed at construction, and talks to a single device
 * whose address comes from the BUS_ADDR parameter. connect merges new params into those from init,
 * parses the address, opens the bus and gets the device; disconnect closes the bus. communicate
 * optionally writes the request bytes, calling the direction handler around the write. It then
 * reads until the expected size arrives, a read reports end, or the timeout runs out, and returns
 * OK, PARTIAL, INVALID_DATA or FAULT in the packet.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import com.pi4j.io.i2c.I2CBus;
import com.pi4j.io.i2c.I2CDevice;
import com.pi4j.io.i2c.I2CFactory;

import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class I2C extends RealInterface {
	/**
	 * Passed to the base as its default timeout.
	 */
	private static final long TIMEOUT = 30;
	
	private c5277_instance root_inst;
	private int bus_num;
	/**
	 * Stays null until BUS_ADDR parses; toString omits it while it is null.
	 */
	private Integer bus_addr = null;
	private I2CBus bus;
	private I2CDevice device;
//----------------------------------------------------------------------------------------------------------------------
	public I2C(c5277_instance l_root_inst, int l_bus_num) {
		super(EInterfaceType.I2C, null, TIMEOUT);
		root_inst = l_root_inst;
		bus_num = l_bus_num;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult init(HashMap<Integer, String> l_params) {
		params = l_params;
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult connect(HashMap<Integer, String> l_params) {
		EProcResult result = EProcResult.FAULT;
		if (null != l_params) {
			// Merging needs the non-null map stored by init; keys given here override the stored
			// ones.
			params.putAll(l_params);
		}
		// A missing or non-numeric BUS_ADDR is logged and the previous address is kept.
		try {bus_addr = Integer.parseInt(params.get(EParamType.BUS_ADDR.get_id())); } catch (Exception ex) { root_inst.log(ELogType.ERR, ex); }
		
		root_inst.log(toString() + " connect");
		try {
			bus = I2CFactory.getInstance(bus_num);
			device = bus.getDevice(bus_addr);
			connected.set(true);
			result = EProcResult.OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			root_inst.log(ELogType.ERR, ex);
			// The bus is closed only if getInstance succeeded, so a failed getDevice does not
			// leave it open.
			if (null != bus) {
				disconnect();
			}
		}

		return result;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult disconnect() {
		EProcResult result = EProcResult.FAULT;
		root_inst.log(toString() + " disconnect");
		try {
			bus.close();
			result = EProcResult.OK;
		} catch (Exception ex) {
			ex.printStackTrace();
			root_inst.log(ELogType.ERR, ex);
		}
		connected.set(false);
		return result;
	}
//----------------------------------------------------------------------------------------------------------------------
	public synchronized Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent) {
		Packet resp_packet = new Packet(EProcResult.OK);
		
		try {
			if (null != l_reqv_packet){
				if (0 != l_reqv_packet.get_data().length) {
					// Silent calls still log when the configured log level's id is at least
					// PANIC's id.
					if (!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id()) {
						root_inst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(l_reqv_packet.get_length()) + "]" + Utils.Bytes2Hex(l_reqv_packet.get_data()));
					}
					// The before_send hook runs only when a non-empty request is actually written.
					if (null != dh) {
						dh.before_send();
					}
					device.write(l_reqv_packet.get_data(), 0, l_reqv_packet.get_length());
				}
			}
			// Same condition as before_send, so a write that completes is bracketed by both hooks.
			if (null != dh && null != l_reqv_packet && 0 != l_reqv_packet.get_data().length) {
				dh.after_send();
			}
			
			// An expected size of zero means write-only, and the response stays OK with no data.
			if (0 != l_expected_size) {
				byte[] buffer = new byte[l_expected_size];

				int lenght;
				int offset = 0;
				long send_timestamp = root_inst.get_current_time();
				// The timeout counts from before the first read, using the instance clock; for
				// example, with 4 bytes expected, reads returning 3 and then 1 end the loop at
				// offset 4.
				while ((offset < l_expected_size) && (l_timeout > (root_inst.get_current_time() - send_timestamp))) {
					lenght = device.read(buffer, offset, l_expected_size - offset);
					// A negative read count ends the loop; reads of zero bytes keep polling until
					// the timeout.
					if (0 <= lenght) {
						offset += lenght;
					} else { break; }
				}
				// Nothing received gives INVALID_DATA; 2 of 4 expected bytes gives PARTIAL with
				// length 2.
				if (0 == offset) {
					resp_packet = new Packet(EProcResult.INVALID_DATA);
				} else {
					resp_packet = new Packet((l_expected_size == offset) ? EProcResult.OK : EProcResult.PARTIAL, buffer, offset);
				}
				if (!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id()) {
					root_inst.log(ELogType.INF, toString() + " RECV", resp_packet.get_result() + 
							((EProcResult.OK != resp_packet.get_result() && EProcResult.PARTIAL != resp_packet.get_result()) ? "" :
								(" [" + Integer.toString(resp_packet.get_length()) + "]" + Utils.Bytes2Hex(resp_packet.get_data()))));
				}
			}
		} catch (Exception ex) {
			// Any exception, including a failed write, turns the response into FAULT; the error is
			// logged only when the call is not silent.
			resp_packet.set_result(EProcResult.FAULT);
			if (!l_silent) {
				root_inst.log(ELogType.ERR, ex);
			}
		}
		return resp_packet;
	}
//----------------------------------------------------------------------------------------------------------------------
	public String toString() {
	    // Bus number, followed by ":0x" and the address as a hex byte once an address is known.
	    return super.toString() + Integer.toString(bus_num) + ((null == bus_addr) ? "" : (":0x" + Utils.Byte2Hex(bus_addr)));
	}
}
