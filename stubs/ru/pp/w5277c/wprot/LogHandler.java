// Stand-in for the wprot library: logging callback of the links and receivers.
package ru.pp.w5277c.wprot;

public interface LogHandler {
	void info(Object l_obj);
	void error(Object l_obj);
	void panic(Object l_obj);
}
