/*
 * Plays audio files from the audio folder by starting an external player process for each request
 * and discarding its output. Stoppable plays are tracked by scenario id in a shared map guarded by
 * its own lock, so stop and stop_all can destroy them later. Other plays are started and left
 * untracked.
 */
package ru.p5277.controller.base.services;

import c5277_interfaces.enums.ELogType;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.Scenario;

public class AudioManager {
	
	private c5277_instance root_inst;

	private final String PATH="audio/";
	private final String PLAYER="mplayer";
	/**
	 * Holds at most one stoppable player per scenario id, and every access to it is synchronized
	 * on this map.
	 */
	private final HashMap<Long,Process> stoppable_proceses=new HashMap<Long,Process>();
	//==========================================================================================================
	public AudioManager(c5277_instance l_root_inst) {
		root_inst=l_root_inst;
	}
	//==========================================================================================================
	public void play(Scenario l_scenario, String l_filename, boolean l_loop, boolean l_stoppable, int l_volume) {
		try {
			// Only stoppable players are kept in the map, so an untracked looping player could
			// never be destroyed. Looping is therefore dropped for them.
			if (!l_stoppable)
				l_loop=false;
			Path base=Paths.get(PATH).toAbsolutePath().normalize();
			Path file=base.resolve(l_filename).normalize();
			// The resolved file must lie below the audio folder and must not be the folder itself,
			// so a name such as ../x.wav is rejected before any process starts.
			if (!file.startsWith(base) || file.equals(base)) {
				throw new IllegalArgumentException("Invalid audio file name: "+l_filename);
			}
			List<String> cmd_args=new ArrayList<String>();
			cmd_args.add(PLAYER);
			cmd_args.add(PATH+l_filename);
			cmd_args.add("-volume");
			cmd_args.add(Integer.toString(l_volume));
			if (l_loop) {
				cmd_args.add("-loop");
				cmd_args.add("0");
			}
			String cmd=String.join(" ", cmd_args);
			if (root_inst.is_scenarios_logging())
				root_inst.log("^^^Playing for scenario:"+l_scenario+", cmd:"+cmd);
			Process process=new ProcessBuilder(cmd_args).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
			if (l_stoppable) {
				// The new process is not in the map yet, so this destroys only an earlier player
				// of the same scenario, not the one just started.
				stop(l_scenario);
				synchronized (stoppable_proceses) {
					//Removing finished processes
					try {
						// Iterates over a copy of the keys because entries are removed inside the
						// loop.
						for (Long key:new LinkedList<>(stoppable_proceses.keySet())) {
							Process _process=stoppable_proceses.get(key);
							if ((null!=_process)&(!_process.isAlive()))
								if (null!=_process)
									stoppable_proceses.remove(key);
						}
					} catch (Exception ex) {}
					stoppable_proceses.put(l_scenario.get_id(), process);
				}
			}
		} catch (Exception ex) {
			root_inst.log(ELogType.ERR, ex);
		}

	}
	//==========================================================================================================
	public void stop(Scenario l_scenario) {
		synchronized (stoppable_proceses) {
			Process old_process=stoppable_proceses.get(l_scenario.get_id());
			if (null!=old_process) {
				old_process.destroy();
				stoppable_proceses.remove(l_scenario.get_id());
				if (root_inst.is_scenarios_logging())
					root_inst.log("^^^ Stop playing for scenario:"+l_scenario);
			}
		}
	}
	//==========================================================================================================
	public void stop_all() {
		synchronized (stoppable_proceses) {
			for (Process process:stoppable_proceses.values()) {
				process.destroy();
			}
			stoppable_proceses.clear();
		}
	}

}
