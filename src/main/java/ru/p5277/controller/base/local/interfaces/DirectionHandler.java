/*
 * Callbacks around a write, letting half-duplex lines switch direction.
 */
package ru.p5277.controller.base.local.interfaces;

public interface DirectionHandler {
	public void before_send(); 
	public void after_send();
}
