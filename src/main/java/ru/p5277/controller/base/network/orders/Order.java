/*
 * Abstract base for an outgoing request: a subclass builds the packet for a given id, and an
 * optional completion callback travels with the order.
 */
package ru.p5277.controller.base.network.orders;

import ru.pp.w5277c.wprot.wPacket;

public abstract class Order {

	/**
	 * Stays null when the no-argument constructor is used, so callers of get_done_event must allow
	 * for there being no callback.
	 */
	protected OrderDoneEvent done_event;
	//==========================================================================================================
	public Order() {
	}
	//==========================================================================================================
	public Order(OrderDoneEvent l_done_event) {
		done_event=l_done_event;
	}
	//==========================================================================================================
	public OrderDoneEvent get_done_event() {
		return done_event;
	}
	//==========================================================================================================
	abstract public wPacket get_packet(short id) throws Exception;

}
