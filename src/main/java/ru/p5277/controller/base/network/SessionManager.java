/*
 * Tracks session ids mapped to their last activity time in milliseconds. create_session draws a
 * random id not already in the map. alive_update first purges entries older than DEFAULT_TTL, then
 * refreshes the given id if it survived. close_session drops one id. Every access locks on the
 * session map, so the methods can be called from several threads.
 */
package ru.p5277.controller.base.network;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

import ru.p5277.controller.base.c5277_instance;

public class SessionManager {
    /**
     * Five minutes, in milliseconds.
     */
    public static final long DEFAULT_TTL = 300 * 1000l;
    
    private c5277_instance root_inst;
    
    private HashMap<Long, Long> session_ids;
    private SecureRandom secure_random;
    
    public SessionManager(c5277_instance l_root_inst) {
        session_ids = new HashMap<Long, Long>();
        secure_random = new SecureRandom();
        
        root_inst = l_root_inst;        
    }
    
    public long create_session() {
        synchronized(session_ids) {        
            long session_id;
            
            // Clears the sign bit of the first draw; the loop redraws until the id is not already
            // a key.
            session_id = secure_random.nextLong() & 0x7fffffffffffffffl;
            while(null != session_ids.get(session_id)) {
                session_id = secure_random.nextLong();
            }
            
            session_ids.put(session_id, root_inst.get_current_time());
            
            return session_id;
        }        
    }
    
    public void close_session(long l_session_id) {
        synchronized(session_ids) {
            session_ids.remove(l_session_id);
        }
    }
    
    public boolean alive_update(long l_session_id) {
        boolean is_alive;
        
        synchronized(session_ids) {
            try {
                //Очистка протухших сессий
                for(Long session_id : new LinkedList<Long>(session_ids.keySet())) {
                    if(System.currentTimeMillis() - session_ids.get(session_id) > DEFAULT_TTL) {
                        session_ids.remove(session_id);
                    }
                }
            } catch(Exception ex) {
                ex.printStackTrace();
            }
            
            // An id seen 301 s ago was just purged and returns false. An id seen 10 s ago returns
            // true and has its time reset to now.
            is_alive = null != session_ids.get(l_session_id);
            if(is_alive) session_ids.put(l_session_id, System.currentTimeMillis());

            return is_alive;
        }
    }
}
