package ru.p5277.controller.base.local.interfaces;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277_instance;

// Test support: a UDP_IP whose broadcast goes to loopback alone, so that a test sends to 127.0.0.1 only.
public class LoopbackUDP_IP extends UDP_IP {
	public LoopbackUDP_IP(c5277_instance l_root_inst) throws Exception {
		super(l_root_inst);
	}

	/**
	 * This override is package-private, so the class must stay in UDP_IP's package.
	 */
	@Override
	LinkedList<InetAddress> get_broadcast_addrs() {
		return new LinkedList<>(Arrays.asList(InetAddress.getLoopbackAddress()));
	}
}
