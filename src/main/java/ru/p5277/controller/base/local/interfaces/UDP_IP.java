/*
 * Carries byte packets over UDP, either to one configured address or, when the broadcast parameter
 * is 1, to the broadcast address of every active non-loopback network interface. connect merges
 * its parameters into those from init and opens the datagram socket, and communicate sends and
 * reads on it. A unicast call returns at most one datagram, while a broadcast call collects
 * replies on a BroadcastReceiver thread for the caller's timeout and returns them together as a
 * packet list.
 */
package ru.p5277.controller.base.local.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.PacketList;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.ELogLevel;

public class UDP_IP extends RealInterface {

    /**
     * Background loop that keeps receiving datagrams on the given socket and appends each as a
     * packet to its list until disable is called; communicate joins it before reading the list, so
     * the list is read only after the loop has ended.
     */
    public class BroadcastReceiver extends Thread {

        private DatagramSocket socket = null;
        private int expected_size;
        private boolean silent;

        private volatile boolean enabled = true;

        private PacketList packets_list = new PacketList();


        public BroadcastReceiver(DatagramSocket l_socket, int l_expected_size, boolean l_silent) {
            socket = l_socket;

            expected_size = l_expected_size;
            silent = l_silent;

            packets_list.set_result(EProcResult.OK);
        }


        /**
         * One buffer of expected_size bytes per datagram; DatagramSocket cuts a longer datagram to
         * that size, so it can still be tagged OK.
         */
        public void run() {
            byte buffer[] = new byte[expected_size];

            // enabled is volatile so disable from the calling thread is seen here, but it is
            // checked only between receives, so the loop ends after the next datagram or socket
            // timeout.
            while (enabled) {
                try {
                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);

                    socket.receive(response);

                    int size = response.getLength();

                    Packet resp_packet = new Packet(expected_size == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);

                    if(!silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " RECV", resp_packet.get_result() + (EProcResult.OK == resp_packet.get_result() || EProcResult.PARTIAL == resp_packet.get_result() ? (" [" + Integer.toString(resp_packet.get_length()) + "]" + Utils.Bytes2Hex(resp_packet.get_data())) : ""));

                    resp_packet.set_seq_num(response.getAddress().toString().replaceAll("/", ""));

                    packets_list.get_packets().add(resp_packet);

                    // A fresh buffer is allocated so the next receive never writes into an array
                    // already passed to a stored packet.
                    buffer = new byte[expected_size];
                } catch (java.net.SocketTimeoutException ignore) {
                } catch (Exception ex) {
                    root_inst.log(ELogType.ERR, ex);
                }
            }

            try {
                // The receiver closes its socket only when it is not the interface's current one;
                // the socket handed over by communicate stays open for later calls.
                if (socket != UDP_IP.this.socket)
                    socket.close();
            } catch (Exception ignore) {
            }
        }

        private PacketList get_packets_list() {
            return packets_list;
        }

        private void disable() {
            enabled = false;
        }
    }


    private static final long TIMEOUT = 3000;

    private c5277_instance root_inst = null;

    private String addr = null;
    private int port;

    /**
     * Set from the BROADCAST parameter in connect; only the string 1 turns it on, and a missing
     * value leaves the previous setting.
     */
    private boolean broadcast = false;
    private int timeout = 3000;

    private BroadcastReceiver b_receiver = null;

    private DatagramSocket socket;


    public UDP_IP(c5277_instance l_root_inst) throws Exception {
        super(EInterfaceType.UDP_IP, null, TIMEOUT);
        root_inst = l_root_inst;
    }


    @Override
    public EProcResult init(HashMap<Integer, String> l_params) {
        // Only stores parameters; address, port and socket are read and created in connect.
        params = l_params;

        return EProcResult.OK;
    }

    @Override
    public synchronized EProcResult connect(HashMap<Integer, String> l_params) {
        try {
            if (null == params)
                params = new HashMap<Integer, String>();

            // Parameters passed to connect override those from init that have the same key.
            if (null != l_params)
                params.putAll(l_params);

            addr = params.get(EParamType.IP_ADDR.get_id());

            String port_str = params.get(EParamType.NET_PORT.get_id());

            try {
                broadcast = params.get(EParamType.BROADCAST.get_id()).equals("1");
            } catch (Exception ignore) {
            }

            try {
                timeout = Integer.parseInt(params.get(EParamType.TIMEOUT.get_id()));
            } catch (Exception ignore) {
            }

            if (null != port_str && !port_str.isEmpty()) {
                port = Integer.parseInt(port_str);
            }

            // The socket is not bound to the configured port; the system picks a local port, and
            // port is used only as the destination.
            socket = new DatagramSocket();
            socket.setBroadcast(broadcast);

            connected.set(true);
        } catch (Exception ex) {
            root_inst.log(ELogType.ERR, ex);
            return EProcResult.FAULT;
        }

        return EProcResult.OK;
    }

    @Override
    public EProcResult disconnect() {
        if (null != socket) {
            try {
                socket.close();
            } catch (Exception ignore) {}

            socket = null;
        }

        connected.set(false);

        return EProcResult.OK;
    }

    @Override
    public synchronized Packet communicate(Packet l_reqv_packet, int l_expected_size, long l_timeout, boolean l_silent) {
        Packet resp_packet;

        try {
            // The caller's timeout bounds every receive, including those on the broadcast receiver
            // thread, which shares this socket.
            socket.setSoTimeout((int)l_timeout);

            if (null != l_reqv_packet && (0 != l_reqv_packet.get_data().length)) {
                if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                    root_inst.log(ELogType.INF, toString() + " SEND", "[" + Integer.toString(l_reqv_packet.get_length()) + "]" + Utils.Bytes2Hex(l_reqv_packet.get_data()));

                byte buffer[] = l_reqv_packet.get_data();

                DatagramPacket request;

               if(broadcast) {
                   // The receiver starts before any datagram is sent, so replies arriving during
                   // the sends are already collected.
                   long timestamp = System.currentTimeMillis();

                   if(0 != l_expected_size) {
                       b_receiver = new BroadcastReceiver(socket, l_expected_size, l_silent);

                       b_receiver.start();
                   }

                   for(InetAddress _address : get_broadcast_addrs()) {
                       try {
                           request = new DatagramPacket(buffer, buffer.length, _address, port);
                           socket.send(request);
                       } catch (Exception ex) {
                           root_inst.log(ELogType.ERR, ex);
                       }
                   }

                   if(0 != l_expected_size) {
                       long delta = System.currentTimeMillis() - timestamp;

                       if(l_timeout > delta) {
                           // Sleeps out the rest of the timeout rounded down to 10 ms plus 10:
                           // with a timeout of 3000 and 37 ms spent sending, (2963/10)*10+10 gives
                           // 2970 ms.
                           Thread.sleep((int) ((l_timeout - delta) / 10) * 10 + 10);
                       }

                       b_receiver.disable();
                       b_receiver.join();

                       // The list holds every reply received during the wait, possibly none, and
                       // its result is OK even when none arrived.
                       return b_receiver.get_packets_list();
                   } else {
                       return new Packet(EProcResult.OK);
                   }
               } else {
                   request = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(addr), port);
                   socket.send(request);
               }
            }

            // A broadcast call with an empty request reaches here and returns OK without sending
            // or receiving.
            if(!broadcast) {
                if (0 != l_expected_size) {
                    byte buffer[] = new byte[l_expected_size];

                    DatagramPacket response = new DatagramPacket(buffer, buffer.length);

                    // Only one datagram is read; a reply shorter than expected is PARTIAL, and no
                    // reply within the timeout becomes BAD_CONNECTION.
                    socket.receive(response);

                    int size = response.getLength();

                    resp_packet = new Packet(l_expected_size == size ? EProcResult.OK : EProcResult.PARTIAL, buffer, size);

                    if(!l_silent || ELogLevel.PANIC.get_id() <= root_inst.get_log().get_level().get_id())
                        root_inst.log(ELogType.INF, toString() + " RECV", resp_packet.get_result() + (EProcResult.OK == resp_packet.get_result() || EProcResult.PARTIAL == resp_packet.get_result() ? (" [" + Integer.toString(resp_packet.get_length()) + "]" + Utils.Bytes2Hex(resp_packet.get_data())) : ""));

                    return resp_packet;
                } else {
                    return new Packet(EProcResult.OK);
                }
            } else {
                return new Packet(EProcResult.OK);
            }
        } catch (java.net.SocketTimeoutException ex) {
            return new Packet(EProcResult.BAD_CONNECTION);
        } catch (Exception ex) {
            root_inst.log(ex);
            return new Packet(EProcResult.BAD_CONNECTION);
        }
    }


    /**
     * Gathers the broadcast address of each address on every interface that is up and not
     * loopback; IPv6 addresses have none and are skipped.
     */
    LinkedList<InetAddress> get_broadcast_addrs() throws SocketException {
        LinkedList<InetAddress> result = new LinkedList<>();

        Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();

        while (ifaces.hasMoreElements()) {
            NetworkInterface iface = ifaces.nextElement();

            if (iface.isLoopback() || !iface.isUp()) {
                continue;
            }

            for (java.net.InterfaceAddress addr : iface.getInterfaceAddresses()) {
                if(null != addr.getBroadcast())
                    result.add(addr.getBroadcast());
            }
        }

        return result;
    }


    @Override
    public UDP_IP create_instance() throws Exception {

        UDP_IP result = new UDP_IP(root_inst);

        // The copy gets the same parameters but no socket, so connect must run on it before
        // communicate.
        result.init(params);

        return result;
    }


    public String toString() {
        return super.toString() + ":" + addr + ":" + Integer.toString(port);
    }
}
