/*
 * Queues commands for a controller instance and manages timed begin and end tasks per channel. An
 * immediate add cancels any pending schedule for the command's channel, while a scheduled add
 * skips that step. Both then cap the queue at MAX_SIZE, dropping the oldest entries and counting
 * the drops on the new head. For BY_CLIENT controllers finished or exhausted commands leave the
 * queue; for other types their result is set and they stay. Separate locks guard the queue and the
 * schedule map, and shutdown stops the timer and empties the queue.
 */
package ru.p5277.controller.base.local.commands;

import c5277_interfaces.enums.ELogType;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.enums.EControllerType;

//Contains waiting and received, but not accepted commands

public class CommandsContainer {
	/**
	 * check_size trims the queue to this many entries.
	 */
	private int									MAX_SIZE=128;
	
	private c5277_instance						root_inst;
	/**
	 * Also the lock for every access to the queue.
	 */
	private final LinkedList<Command>			commands=new LinkedList<Command>();
	private Timer								schedule_timer;
	
	/**
	 * Begin tasks are keyed by channel and end tasks by channel | 0x80, e.g. channel 3 uses keys 3
	 * and 131; the map is also the lock for schedule_timer.
	 */
	private Map<Integer,TimerTask> 				schedule_tasks=new HashMap<Integer,TimerTask>();
	
	public CommandsContainer(c5277_instance l_root_inst) {
		root_inst=l_root_inst;
	}
	
	/**Returns true if any command has no result yet*/
	public boolean has_order() {
		boolean result=false;
		
		synchronized(commands) {
			for(Command command:commands) {
				if(null==command.get_result()) {
					result=true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Each call uses up one attempt of every queued command, including commands that already have
	 * a result.
	 */
	public void dec_repeate_cntr() {
		synchronized(commands) {
			HashSet<Command> for_remove=new HashSet<Command>();
			for(Command command:commands) {
				// Once attempts run out the command is marked failed, and BY_CLIENT controllers
				// also drop it.
				if(!command.has_next_repeate()) {
					command.set_result(false);
					
					if(EControllerType.BY_CLIENT==root_inst.get_config().get_project().get_controller().get_type()) for_remove.add(command);
				}
			}
			
			// Removal happens after the loop because removing during for-each iteration of a
			// LinkedList throws ConcurrentModificationException.
			commands.removeAll(for_remove);
		}
	}
	
	//Schedules begin/end tasks for channel "l_channel_num", the end task is kept under "l_channel_num | 0x80"
	public void add_schedule_task(int l_channel_num,TimerTask l_begin_tt,long l_begin_delay,TimerTask l_end_tt,long l_end_delay) {
		synchronized(schedule_tasks) {
			// put returns the previous task for the key, which is cancelled below so only the
			// newest schedule runs.
			TimerTask old_tt=schedule_tasks.put(l_channel_num,l_begin_tt);
			// Without an end task the begin task is also stored under the end key, so a later
			// cancel through either key reaches it.
			TimerTask old_end_tt=schedule_tasks.put(l_channel_num | 0x80, null==l_end_tt?l_begin_tt:l_end_tt);
			
			if(null!=old_tt) {
				root_inst.log(ELogType.INF,toString(),"schedule overwriten:"+l_begin_tt.toString());
				old_tt.cancel();
			}
			if(null!=old_end_tt) old_end_tt.cancel();
			// Created lazily, and created again after shutdown clears it.
			if(null==schedule_timer) schedule_timer=new Timer();
			
			schedule_timer.schedule(l_begin_tt,l_begin_delay);
			// The end delay counts from the begin time; a begin of 1000 ms and an end of 500 ms
			// fires the end task at 1500 ms.
			if(null!=l_end_tt) schedule_timer.schedule(l_end_tt,l_begin_delay + l_end_delay);
			root_inst.log(ELogType.INF,toString(),"schedule start: "+l_begin_tt.toString());
		}
	}
	
	public void remove_schedule_tasks(int l_channel_num) {
		synchronized(schedule_tasks) {
			// Only forgets the tasks: they are not cancelled, so already scheduled ones still
			// fire.
			schedule_tasks.remove(l_channel_num);
			schedule_tasks.remove(l_channel_num | 0x80);
		}
	}
	
	//Add all commands immediatly, cancelling schedules of their channels
	public boolean addAll(Collection <? extends Command> l_commands) {
		// Schedules are cancelled under the schedule lock first, and commands are then queued
		// under the queue lock; this method never holds both at once.
		synchronized(schedule_tasks) {
			for(Command command:l_commands) {
				TimerTask tt;
				tt=schedule_tasks.remove(command.get_channel_num());
				TimerTask end_tt=schedule_tasks.remove(command.get_channel_num() | 0x80);
				if(null!=tt) {
					root_inst.log(ELogType.INF,toString(),"cancelling schedule: "+tt.toString());
					tt.cancel();
				}
				if(null!=end_tt) end_tt.cancel();
			}
		}
		
		synchronized(commands) {
			boolean result=commands.addAll(l_commands);
			check_size();
			return result;
		}
	}
	
	/**
	 * A scheduled add keeps the channel's schedule; any other add goes through add, which takes
	 * the schedule lock while the queue lock is held.
	 */
	public boolean add(Command l_command,boolean l_by_schedule) {
		synchronized(commands) {
			if(l_by_schedule) {
				boolean result=commands.add(l_command);
				check_size();
				return result;
			} else {
				return add(l_command);
			}
		}
	}
	
	//Add command immediatly
	public boolean add(Command l_command) {
		synchronized(schedule_tasks) {
			TimerTask tt;
			tt=schedule_tasks.remove(l_command.get_channel_num());
			TimerTask end_tt=schedule_tasks.remove(l_command.get_channel_num() | 0x80);
			if(null!=tt) {
				root_inst.log(ELogType.INF,toString(),"cancelling schedule: "+tt.toString());
				tt.cancel();
			}
			if(null!=end_tt) end_tt.cancel();
		}
		
		synchronized(commands) {
			boolean result=commands.add(l_command);
			check_size();
			return result;
		}
	}
	
	//Cancel all command for channel "l_channel_num"
	public void cancel(int l_channel_num) {
		synchronized(schedule_tasks) {
			TimerTask tt;
			tt=schedule_tasks.remove(l_channel_num);
			TimerTask end_tt=schedule_tasks.remove(l_channel_num | 0x80);
			if(null!=tt) {
				root_inst.log(ELogType.INF,toString(),"cancelling schedule: "+tt.toString());
				tt.cancel();
			}
			if(null!=end_tt) end_tt.cancel();
		}
		synchronized(commands) {
			for(Command command:commands) {
				// Only pending commands on the channel are marked failed, and they remain in the
				// queue.
				if(null==command.get_result() && command.get_channel_num()==l_channel_num) {
					command.set_result(false);
					root_inst.log(ELogType.INF,toString(),"cancelling command: "+command.toString());
				}
			}
		}
	}
	
	public LinkedList<Command> get_commands_copy() {
		synchronized(commands) {
			return new LinkedList<Command>(commands);
		}
	}
	
	public void shutdown() {
		synchronized(schedule_tasks) {
			// Cancelling a Timer discards all of its scheduled tasks, but the map entries stay.
			if(null!=schedule_timer) schedule_timer.cancel();
			schedule_timer=null;
		}
		synchronized(commands) {
			commands.clear();
		}
	}

	public void set_result(Command l_command,boolean l_result) {
		// BY_CLIENT controllers drop the command and ignore l_result; other types record the
		// result and keep the command queued.
		if(EControllerType.BY_CLIENT==root_inst.get_config().get_project().get_controller().get_type()) {
			synchronized(commands) {
				commands.remove(l_command);
			}
		} else l_command.set_result(l_result);
	}
	
	public void remove_commands(List<Command> l_commands) {
		synchronized(commands) {
			commands.removeAll(l_commands);
		}
	}
	
	/**
	 * Callers must hold the commands lock.
	 */
	private void check_size() {
		if(commands.isEmpty()) return;
		
		// The drop count accumulates: for a head carrying 2 and a size of 130, two entries are
		// removed and the new head carries 4.
		int lost_records=commands.getFirst().get_lost_records();
		
		while(commands.size()>MAX_SIZE) {
			commands.removeFirst();
			lost_records++;
		}
		
		commands.getFirst().set_lost_records(lost_records);
	}
}
