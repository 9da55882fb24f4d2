/*
 * Wraps a nullable session id; close nulls it, after which is_alive returns false.
 */
package ru.p5277.controller.base;

public class Session {
	private Long id;

	public Session(Long l_id) {
		id = l_id;
	}

	public Long get_id() {
		return id;
	}

	public boolean is_alive() {
		return null != id;
	}

	public void close() {
		id = null;
	}
}
