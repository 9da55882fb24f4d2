/*
 * Decodes a Base64 parameter into a UTF-8 command path and, when order is called and shell
 * execution is allowed, starts that command as a separate process without waiting for it.
 */
package ru.p5277.controller.base.local.scenarios.controls;

import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;
import ru.p5277.controller.base.local.ScenarioParam;

/**
 * В параметрах задается (в Base64) путь к скрипту или
 * исполняемому файлу
 */
public class ShellExecControl extends SRControl {
	private Scenario scenario;
	private String path;

	public ShellExecControl(
			c5277_instance l_root_inst, 
			Scenario l_scenario, 
			ScenarioParam l_param
	) {
		super(l_root_inst, l_param);
		scenario = l_scenario;
		try {
			// If decoding fails, path stays null and order returns false.
			path = new String(Utils.parseBase64Binary(param.get_value()), "UTF-8");
		} catch(Exception ex) {
			ex.printStackTrace();
		} 
	}

	public boolean validate(ScenarioParam l_param) {
		boolean valid = true;
		return valid;
	}

	@Override
	public boolean order(
			c5277_instance root_inst, 
			Calendar l_calendar, 
			StringBuilder l_sb
	) {
		// All three checks must pass; otherwise nothing runs and false is returned.
		if (root_inst.get_shell_execute_alowed() 
				&& null != path 
				&& !path.isEmpty()
		) {
			try {
				// Appended before the launch, so the path shows in the summary even if the launch
				// fails.
				l_sb.append(path);
				// The single-string exec splits the path on whitespace into program and arguments.
				Runtime.getRuntime().exec(path);
			} catch (Exception ex) {
				root_inst.log(ELogType.ERR, ex);
				return false;
			}
			return true;
		} else {
			return false;
		}
	}
}
