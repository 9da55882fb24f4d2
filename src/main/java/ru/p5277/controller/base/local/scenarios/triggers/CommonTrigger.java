/*
 * Turns a stream of need-to-execute samples into an allowed or denied signal with an initial delay
 * and optional staged repeats. The parameter "wait,repeat,t1,t2,t3" is parsed once. is_allowed
 * then advances a state machine through FALSE, WAIT, TRUE_1, TRUE_2 and TRUE_3/TRUE_N, and
 * timestamp holds the second at which the current stage began. A false sample drops back to FALSE,
 * and reset does the same from outside.
 */
package ru.p5277.controller.base.local.scenarios.triggers;

import java.text.ParseException;

import ru.p5277.controller.base.c5277_instance;
import ru.p5277.controller.base.local.ScenarioParam;

public class CommonTrigger extends SRTrigger {
    private long wait_time;
    private boolean repeate;
    private long repeate_time1;
    private long repeate_time2;
    private long repeate_time3;
    
    
    private enum EState {
        FALSE,
        WAIT,
        TRUE_1,
        TRUE_2,
        TRUE_3,
        TRUE_N,
    };
    
    private EState state;
    
    /**
     * Stage start in seconds. It is advanced by the stage length rather than set to now, so stages
     * stay on a fixed grid even when samples arrive late.
     */
    private long timestamp;
    
    public CommonTrigger(c5277_instance l_root_inst, ScenarioParam l_param) throws ParseException {
        super(l_root_inst, l_param);
            
        state = EState.FALSE;

        // Needs at least two comma-separated fields, and five when the second field is "1". Fewer
        // fields throw ArrayIndexOutOfBoundsException, and a non-number throws
        // NumberFormatException.
        String[] parts = l_param.get_value().split(",");
        
        wait_time = Long.parseLong(parts[0]);
        repeate = parts[1].equals("1");
        if(repeate) {
            repeate_time1 = Long.parseLong(parts[2]);
            repeate_time2 = Long.parseLong(parts[3]);
            repeate_time3 = Long.parseLong(parts[4]);
        }
    }
        
    public boolean validate(ScenarioParam l_param) {
        boolean valid = true;
        
        return valid;
    }

    @Override
    public Boolean is_allowed(long l_timestamp, Boolean l_need_execute) {
        // Stays null when no stage changes, becomes true when a stage is reached, and becomes
        // false once when an active state drops back.
        Boolean result = null;
        
        // Converts milliseconds to seconds, the unit of wait_time and the repeat times.
        l_timestamp = l_timestamp/1000;
        
        // A null sample still walks the switch, but every case tests for non-null, so it changes
        // nothing and returns null.
        if(null == l_need_execute || l_need_execute) {
            // The cases have no break, so one call can pass several stages when enough time has
            // passed. Each case rechecks state, so it acts only on the stage just reached. With
            // wait 0 and no repeat, a first true sample goes from FALSE through WAIT to TRUE_1 in
            // one call and returns true.
            switch(state)
            {
                case FALSE :
                {
                    if(null != l_need_execute && l_need_execute) {
                        state = EState.WAIT;
                        timestamp = l_timestamp;
                    }
                }
                case WAIT :
                {
                    if(null != l_need_execute && EState.WAIT == state && l_timestamp - timestamp >= wait_time) {
                        state = EState.TRUE_1;
                        timestamp += wait_time;
                        result = true;
                    }
                }
                case TRUE_1 :
                {
                    if(null != l_need_execute && EState.TRUE_1 == state && repeate && l_timestamp - timestamp >= repeate_time1) {
                        state = EState.TRUE_2;
                        timestamp += repeate_time1;
                        // A zero interval still advances the stage but does not report true.
                        if(0l != repeate_time1) result = true;
                    }
                }
                case TRUE_2 :
                {
                    if(null != l_need_execute && EState.TRUE_2 == state && repeate && l_timestamp - timestamp >= repeate_time2) {
                        state = EState.TRUE_3;
                        timestamp += repeate_time2;
                        if(0l != repeate_time2) result = true;
                    }
                }
                case TRUE_3 :
                case TRUE_N :
                {
                    // TRUE_N keeps stepping by repeate_time3 while samples stay true. For example,
                    // with t3 of 2, it reports true every 2 s after the third stage.
                    if(null != l_need_execute && (EState.TRUE_3 == state || EState.TRUE_N == state) && repeate && l_timestamp - timestamp >= repeate_time3) {
                        state = EState.TRUE_N;
                        timestamp += repeate_time3;
                        if(0l != repeate_time3) result = true;
                    }
                }
                break;
            }            
        }
        else {
            // Reports false only on the transition out of an active state; later false samples
            // return null.
            if(EState.FALSE != state) {
                state = EState.FALSE;
                timestamp = 0l;
                result = false;
            }
        }
        
        return result;        
    }
    
    @Override
    public void reset() {
        state = EState.FALSE;
        timestamp = 0l;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(wait_time).append(",");
        
        if(repeate) {
            sb.append("repeate:");
        
            sb.append(repeate_time1).append(",");
            sb.append(repeate_time2).append(",");
            sb.append(repeate_time3).append(",");
        }
        
        sb.append(" ").append(state).append(" timestamp:").append(timestamp);
        
        return sb.toString();
    }    
}
