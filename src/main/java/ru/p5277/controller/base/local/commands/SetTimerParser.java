/*
 * Holds start and end command types and a time, built from a Command.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ECommandType;

public class SetTimerParser {
	private ECommandType			start_ect;
	private ECommandType			end_ect;
	private long					time;
	
	public SetTimerParser(Command l_command) {
	}
}
