/*
 * Carries raw byte packets over TCP in one of two modes chosen in init. With an IP address it acts
 * as a client whose socket connect opens and keeps. Without one it binds a listening socket and
 * accepts a fresh connection on every communicate call. Each exchange writes the request, then
 * performs a single read of up to the expected size and tags the result OK, PARTIAL or
 * BAD_CONNECTION. disconnect closes only the client socket.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class TCP_IP extends RealInterface {

    private static final long TIMEOUT = 3000;

    private c5277_instance root_inst = null;

    private String addr = null;
    private int port;

    private ServerSocket s_socket = null;
    private Socket socket = null;

    /**
     * Used for connecting, for reads and for the listening socket's accept wait; a TIMEOUT
     * parameter replaces it in init, and an unparsable or absent one keeps 3000 ms.
     */
    private int timeout = 3000;


    public TCP_IP(c5277_instance l_root_inst) throws Exception {
        super(EInterfaceType.TCP_IP, null, TIMEOUT);
        root_inst = l_root_inst;
    }


    @Override
    public EProcResult init(HashMap<Integer, String> l_params) {
        try {
            addr = l_params.get(EParamType.IP_ADDR.get_id());

            String port_str = l_params.get(EParamType.NET_PORT.get_id());

            try {
                timeout = Integer.parseInt(l_params.get(EParamType.TIMEOUT.get_id()));
            }catch (Exception ex) {
                //  NOP
            }

            // A missing port only logs a warning and init still returns OK; connect then reports
            // SENSELESS because port stays 0.
            if (null == port_str || port_str.isEmpty()) {
                root_inst.log(ELogType.WRN, toString() + " absent ip address or port");
            } else {
                port = Integer.parseInt(port_str);

                if (null == addr || addr.isEmpty()) {
                    root_inst.log(ELogType.INF, toString() + " server mode");

                    // Server mode binds at init time on the wildcard address of the port, and the
                    // SO timeout bounds each accept in communicate.
                    s_socket = new ServerSocket();
                    s_socket.setSoTimeout(timeout);
                    s_socket.bind(new InetSocketAddress(port));
                } else {
                    root_inst.log(ELogType.INF, toString() + " client mode");
                }
            }
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }

        // Parameters are stored only when setup succeeded; on FAULT the previous params remain.
        params = l_params;

        return EProcResult.OK;
    }

    @Override
    public synchronized EProcResult connect(HashMap<Integer, String> l_params) {
        // In server mode there is nothing to open here, so connect returns OK without touching the
        // listening socket.
        if (null == s_socket) {
            if (null == addr || addr.isEmpty() || 0 == port) {
                return EProcResult.SENSELESS;
            }

            try {
                socket = new Socket();
                // The connect wait and later reads both use the configured timeout, so a silent
                // peer makes a read fail with BAD_CONNECTION after that many milliseconds.
                socket.connect(new InetSocketAddress(addr, port), timeout);

                socket.setSoTimeout(timeout);

                connected.set(true);
            } catch (Exception ex) {
                // The full exception is logged only when the configured log level id is at least
                // the PANIC id; otherwise just its string form.
                if(ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                    root_inst.log(ELogType.ERR, ex);
                else
                    root_inst.log(ELogType.ERR, ex.toString());
                return EProcResult.BAD_CONNECTION;
            }
        }

        return EProcResult.OK;
    }

    @Override
    public EProcResult disconnect() {
        if (null != socket) {
            try {
                socket.close();
            } catch (Exception ignore) {
            }

            // The listening socket is left bound, so a server-mode interface keeps accepting after
            // disconnect.
            socket = null;
        }

        connected.set(false);

        return EProcResult.OK;
    }


    @Override
    public synchronized Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent) {
        Packet resp_packet;
        if (null != socket) {
            try {
                // A null or empty request skips the write, which allows a read-only call.
                if (null != l_reqv_packet && (0 != l_reqv_packet.get_data().length)) {
                    if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(l_reqv_packet.get_length()) + "]" + Utils.Bytes2Hex(l_reqv_packet.get_data()));
                    socket.getOutputStream().write(l_reqv_packet.get_data());
                    socket.getOutputStream().flush();
                }

                if (0 != l_expected_size) {
                    byte buffer[] = new byte[l_expected_size];

                    // One read call, not a loop: with an expected size of 8 and only 5 bytes
                    // available the packet is PARTIAL with length 5, and -1 at end of stream
                    // becomes BAD_CONNECTION.
                    int size = socket.getInputStream().read(buffer, 0, l_expected_size);
                    if (0 > size)
                        return new Packet(EProcResult.BAD_CONNECTION);
                    resp_packet = new Packet(l_expected_size == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);

                    if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " RECV", resp_packet.get_result() + (EProcResult.OK == resp_packet.get_result() || EProcResult.PARTIAL == resp_packet.get_result() ? (" [" + Integer.toString(resp_packet.get_length()) + "]" + Utils.Bytes2Hex(resp_packet.get_data())) : ""));
                } else {
                    // An expected size of 0 means send only, so no read is attempted.
                    return new Packet(EProcResult.OK);
                }
            } catch (Exception ex) {
                root_inst.log(ex);
                return new Packet(EProcResult.BAD_CONNECTION);
            }

            return  resp_packet;
        } else if(null != s_socket) {
            // Each call accepts one client, waiting at most the timeout set in init, and
            // try-with-resources closes that connection when the call returns.
            try (Socket socket = s_socket.accept()) {
                // The caller's timeout applies to this accepted connection's read, unlike client
                // mode, which keeps the configured timeout.
                socket.setSoTimeout((int)l_timeout);

                if (null != l_reqv_packet && (0 != l_reqv_packet.get_data().length)) {
                    if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(l_reqv_packet.get_length()) + "]" + Utils.Bytes2Hex(l_reqv_packet.get_data()));
                    socket.getOutputStream().write(l_reqv_packet.get_data());
                    socket.getOutputStream().flush();
                }

                if (0 != l_expected_size) {
                    byte buffer[] = new byte[l_expected_size];

                    int size = socket.getInputStream().read(buffer, 0, l_expected_size);
                    if (0 > size)
                        return new Packet(EProcResult.BAD_CONNECTION);
                    resp_packet = new Packet(l_expected_size == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);

                    socket.close();

                    if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " RECV", resp_packet.get_result() + (EProcResult.OK == resp_packet.get_result() || EProcResult.PARTIAL == resp_packet.get_result() ? (" [" + Integer.toString(resp_packet.get_length()) + "]" + Utils.Bytes2Hex(resp_packet.get_data())) : ""));

                    return resp_packet;
                } else {
                    return new Packet(EProcResult.OK);
                }
            } catch (java.net.SocketTimeoutException ex) {
                return new Packet(EProcResult.BAD_CONNECTION);
            } catch (Exception ex) {
                root_inst.log(ex);
                return new Packet(EProcResult.BAD_CONNECTION);
            }
        } else {
            return new Packet(EProcResult.BAD_CONNECTION);
        }
    }


    public String toString() {
        // The address prints as null while unset, and the port as 0.
        return super.toString() + ":" + addr + ":" + Integer.toString(port);
    }
}
