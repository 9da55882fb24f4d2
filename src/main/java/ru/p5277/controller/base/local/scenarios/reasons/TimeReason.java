/*
 * Decides whether a time-based scenario reason fires on the current minute. The constructor parses
 * a parameter of the form "H:MM" or "H:MM/H:MM" into a start minute of the day and an optional
 * repeat interval in minutes. check_state compares each calendar sample against these values and
 * remembers the minute it last fired, so a given minute fires at most once.
 */
package ru.p5277.controller.base.local.scenarios.reasons;

import c5277_interfaces.enums.ELogType;

import java.util.Calendar;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class TimeReason extends SRReason {
    
    private int start;
    private int repeate;
    /**
     * Minute stamp of the last firing, computed as day of month times DAY plus minute of day; it
     * stays -1 until the first check_state call.
     */
    private int last_exec;
    
    private static final int HOUR = 60;
    private static final int DAY = 24 * HOUR;
    
    //00:00 / 0:00
    //каждый час или конкретное время
    public TimeReason(c5277_instance l_root_inst, ScenarioParam l_param) {
        super(l_root_inst, l_param);
        
        last_exec = -1;
        try {
            // For example, "8:30/1:00" gives start 510 and repeate 60. A missing or blank part
            // after the slash leaves repeate at 0, which means no repetition.
            String[] tmp = param.get_value().split("/");
            String time = tmp[0].trim();
            String rpt_time = tmp.length > 1 ? tmp[1].trim() : null;
            
            String[] parts = time.split(":");
            start = Integer.parseInt(parts[0]) * HOUR + Integer.parseInt(parts[1]);
        
            if(null != rpt_time && !rpt_time.isEmpty()) {
                parts = rpt_time.split(":");
                repeate = Integer.parseInt(parts[0]) * HOUR + Integer.parseInt(parts[1]);
            }
        } catch(Exception ex) {
            // A start of -1 never equals a minute of day, and repeate is still 0 here, so a bad
            // parameter never fires.
            start = -1;
            root_inst.log(ELogType.ERR, param.toString(), ex);
        }
    }
        
    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;
        
        return valid;
    }

    @Override
    public Boolean check_state(long l_timestamp, Calendar l_calendar, StringBuilder l_log_sb) {
        boolean result = false;
        
        int days = l_calendar.get(Calendar.DAY_OF_MONTH);
        int cur_time = l_calendar.get(Calendar.HOUR_OF_DAY) * HOUR + l_calendar.get(Calendar.MINUTE);
        // Adding the day keeps the same minute on different days distinct, so last_exec blocks
        // repeat firing only within one minute.
        int total = (days * DAY) + cur_time;
        
        // The first sample only records the current minute and never fires, even when it matches
        // start.
        if(-1 == last_exec) {
            last_exec = total;
        } else {
            if(last_exec != total) {
                if(cur_time == start
                    || (0 != repeate && cur_time >= start && 0 == ((cur_time - start) % repeate))) {
                    last_exec = total;
                    result = true;                    
                }
            }
        }
        
        return result;        
    }
}
