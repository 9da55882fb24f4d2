/*
 * Callback base whose done method receives the packet that completes an order.
 */
package ru.p5277.controller.base.network.orders;

import ru.pp.w5277c.wprot.wPacket;

abstract public class OrderDoneEvent {

	public OrderDoneEvent() {
	}
	//==========================================================================================================
	abstract public void done(wPacket packet);

}
