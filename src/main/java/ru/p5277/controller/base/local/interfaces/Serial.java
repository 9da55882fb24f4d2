/*
 * Wraps a jSerialComm port configured from string parameters keyed by EParamType ids. init picks
 * the port name and settings and gets the port object without opening it. connect merges new
 * params, replaces the port if its name changed, and reopens only when settings differ, otherwise
 * returning SENSELESS. communicate drains and logs stale input, writes the request between the
 * direction handler's hooks, then gathers bytes until the expected size arrives or the timeout
 * ends, stamping the packet with the time reading began. A setting that fails to parse keeps its
 * previous value.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class Serial extends RealInterface {
	/**
	 * Used as the port's blocking read and write timeout, doubled for the open call, and given to
	 * the base as its default timeout.
	 */
	protected static final int TIMEOUT = 5;
	
	protected c5277_instance root_inst;
	protected SerialPort serial_port = null;
	protected String port_name;
	/**
	 * The defaults give 9600 8N1 until a parameter overrides them; parity has no parameter and
	 * stays NO_PARITY.
	 */
	protected int baudrate = 9600;
	protected int databits_num = 8;
	protected int stopbits_num = 1;
	protected int parity = SerialPort.NO_PARITY;
//----------------------------------------------------------------------------------------------------------------------
	public Serial(EInterfaceType l_type, c5277_instance l_root_inst) throws Exception {
		super(l_type, null, TIMEOUT);
		root_inst = l_root_inst;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult init(HashMap<Integer, String> l_params) {
		try {
			// A null map throws here and is logged; if no name was set earlier, the call then
			// returns FAULT.
			String tmp = l_params.get(EParamType.SERIAL_PORT_NAME.get_id());
			if (null != tmp) {
				port_name = tmp;
			}
		} catch (Exception ex) { root_inst.log(ELogType.ERR, ex); }
		if (null == port_name) {
			return EProcResult.FAULT;
		}

		// Each setting is optional: a missing or bad value keeps the field's current value.
		try { baudrate = Integer.parseInt(l_params.get(EParamType.SERIAL_BAUDRATE.get_id())); } catch (Exception ex) {}
		try { stopbits_num = Integer.parseInt(l_params.get(EParamType.SERIAL_STOPBIT_QNT.get_id())); } catch (Exception ex) {}
		try { databits_num = Integer.parseInt(l_params.get(EParamType.SERIAL_DATABIT_QNT.get_id())); } catch (Exception ex) {}
		try { timeout = Integer.parseInt(l_params.get(EParamType.TIMEOUT.get_id())); } catch (Exception ex) {}

		try {
			root_inst.log(ELogType.INF, toString(), " init");
			serial_port = SerialPort.getCommPort(port_name);
		} catch (Exception ex) {
			root_inst.log(ELogType.ERR, ex);
			return EProcResult.FAULT;
		}
		// Params are stored only on success, so connect needs a successful init first.
		params = l_params;
		return EProcResult.OK;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult connect(HashMap<Integer, String> l_params) {
		EProcResult result = EProcResult.FAULT;
		
		if (null != l_params) {
			params.putAll(l_params);
		}
		// Kept so the port object is replaced only when the name actually changes.
		String old_port_name = port_name;
		try { port_name = params.get(EParamType.SERIAL_PORT_NAME.get_id()); } catch (Exception ex) {}
		try { baudrate = Integer.parseInt(params.get(EParamType.SERIAL_BAUDRATE.get_id())); } catch (Exception ex) {}
		try { stopbits_num = Integer.parseInt(params.get(EParamType.SERIAL_STOPBIT_QNT.get_id())); } catch (Exception ex) {}
		try { databits_num = Integer.parseInt(params.get(EParamType.SERIAL_DATABIT_QNT.get_id())); } catch (Exception ex) {}
		try { timeout = Integer.parseInt(l_params.get(EParamType.TIMEOUT.get_id())); } catch (Exception ex) {}

		try {
			// A changed name closes the old port and gets a new one; a null name keeps the current
			// port.
			if (null != port_name && !port_name.equals(old_port_name)) {
				serial_port.closePort();
				serial_port = SerialPort.getCommPort(port_name);
			}
			// If the port is already open with identical settings, nothing is reopened and
			// SENSELESS is returned.
			if (serial_port.isOpen() && baudrate == serial_port.getBaudRate() && databits_num == serial_port.getNumDataBits() &&
					stopbits_num == serial_port.getNumStopBits() && parity == serial_port.getParity()) {
				result = EProcResult.SENSELESS;
			} else {
				// The port is closed before the settings change so they take effect on the new
				// open.
				disconnect();
				serial_port.setBaudRate(baudrate);
				serial_port.setNumDataBits(databits_num);
				serial_port.setNumStopBits(stopbits_num);
				serial_port.setParity(parity);
				// Each blocking read or write waits up to TIMEOUT, while the per-call l_timeout in
				// communicate limits the whole receive loop.
				serial_port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, TIMEOUT, TIMEOUT);
				root_inst.log(ELogType.INF, toString(), "CONNECT " + port_name + ", timeouts: " + Integer.toString(TIMEOUT) + ", " + Long.toString(timeout));
				// A failed open leaves the result FAULT and the connected flag cleared.
				if (!serial_port.openPort(TIMEOUT * 2)) {
					root_inst.log(ELogType.ERR, toString(), "can't open port:" + port_name);
					disconnect();
				} else {
					connected.set(true);
					result = EProcResult.OK;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			root_inst.log(ELogType.ERR, ex);
			disconnect();
		}
		
		return result;
	}
//----------------------------------------------------------------------------------------------------------------------
	public EProcResult disconnect() {
		EProcResult result = EProcResult.OK;
		try {
			if ((null != serial_port) && serial_port.isOpen()) {
				root_inst.log(ELogType.INF, toString(), "DISCONNECT " + port_name);
				long disconnect_time = System.currentTimeMillis();
				serial_port.closePort();
				long disconnect_delta = System.currentTimeMillis() - disconnect_time;
				// A close that takes more than 100 ms is logged as a warning.
				if (100l < disconnect_delta) root_inst.log(ELogType.WRN, toString(), "long disconnect:" + Long.toString(disconnect_delta));
			}
		} catch (Exception ex) {
			// A close error still clears the connected flag below.
			result = EProcResult.FAULT;
		}
		connected.set(false);
		return result;
	}
//----------------------------------------------------------------------------------------------------------------------
	public synchronized Packet communicate(Packet l_req_bp, int l_expected_size, long l_timeout, boolean l_silent) {
		// Starts as INVALID_DATA, which is what is returned when there is no request and no
		// expected size.
		Packet resp_packet = new Packet(EProcResult.INVALID_DATA);
		
		if ((null != serial_port) && serial_port.isOpen()) {
			try {
				if (null != l_req_bp) {
					if (!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id()) {
						root_inst.log(ELogType.INF, toString() + " SEND", l_req_bp);
					}
					if (null != dh) {
						dh.before_send();
					}
					// Bytes left over from an earlier exchange are read off and logged so they
					// cannot be taken as part of this reply.
					int available = serial_port.getInputStream().available();
					if (0 < available) {
						byte[] tmp = new byte[available];
						serial_port.getInputStream().read(tmp);
						root_inst.log(ELogType.ERR, toString(), "!skipped [" + Integer.toString(available) + "b] 0x" + Utils.printHexBinary(tmp));
					}

					int written = serial_port.writeBytes(l_req_bp.get_data(), l_req_bp.get_length());
					// A negative write count marks FAULT, which skips the receive step.
					resp_packet.set_result(0 > written ? EProcResult.FAULT : EProcResult.OK);
					if (null != dh) {
						dh.after_send();
					}
				}
				// Receives only after a successful write, or with no request at all, which makes a
				// pure read.
				if ((null == l_req_bp || EProcResult.OK == resp_packet.get_result()) && 0 != l_expected_size) {
					byte[] buffer = new byte[l_expected_size];
					int offset = 0;	// сконкатенировать полученное
					long recv_timestamp = System.currentTimeMillis();
					// If that stream has less bytes available, only that many bytes are read. If no bytes are available (at all), this method will return immediately.
					while ((offset < l_expected_size) && (l_timeout > (System.currentTimeMillis() - recv_timestamp))) {
						int lenght = -1;
						// An IOException is treated like a negative count.
						try {
							lenght = serial_port.getInputStream().read(buffer, offset, l_expected_size - offset);
						} catch (IOException ex) {}
						// Zero-byte reads keep polling; a negative count before any data keeps
						// waiting, but after some data it ends the loop.
						if (0 <= lenght) {
							offset += lenght;
							continue;
						} else if (0 != offset) {
							break;
						}
					}
					// No bytes within l_timeout gives TIMEOUT; 3 of 5 expected bytes gives PARTIAL
					// with length 3.
					if (0 == offset) {
						resp_packet = new Packet(EProcResult.TIMEOUT);
					} else {
						resp_packet = new Packet((l_expected_size == offset) ? EProcResult.OK : EProcResult.PARTIAL, buffer, offset);
						// The stamp is the time reading started, not the time the last byte
						// arrived.
						resp_packet.set_timestamp(recv_timestamp);
					}
					if ((!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id()) &&
						(EProcResult.TIMEOUT != resp_packet.get_result() || l_timeout > TIMEOUT * 1000)) {
						root_inst.log(ELogType.INF, toString() + " RECV", resp_packet);
					}
				}
			} catch (Exception ex) {
				resp_packet.set_result(EProcResult.FAULT);
				if (!l_silent) {
					root_inst.log(ELogType.ERR, ex);
				}
			}
			return resp_packet;
		}
		// A missing or closed port gives BAD_CONNECTION without calling dh.
		return new Packet(EProcResult.BAD_CONNECTION);
	}
//----------------------------------------------------------------------------------------------------------------------
	public void set_port_name (String l_port_name) {
		// Only the field changes; connect reads the name from params again and compares it with
		// this value.
		port_name = l_port_name;
	}
//----------------------------------------------------------------------------------------------------------------------
	public String get_port_name() {
		return port_name;
	}
//----------------------------------------------------------------------------------------------------------------------
	public String toString() {
	    // For example, port COM3 at 9600 baud prints ":COM3 9600.8N1"; the N is fixed text, not
	    // read from the parity field.
	    return super.toString() + ":" + port_name + " " + Integer.toString(baudrate) + "." + Integer.toString(databits_num) + "N" + Integer.toString(stopbits_num);
	}
}
