/*
 * Abstract log sink. Subclasses store, return and mark records. This base holds the log level,
 * starting at NORMAL, and a remote_logging flag, starting false, which subclasses may read
 * directly. finish is an empty hook for subclasses to override.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.LogHandler;

import java.util.Collection;
import java.util.LinkedList;

import ru.p5277.controller.base.enums.ELogLevel;

public abstract class Log implements LogHandler {
    private ELogLevel level;
    
    protected boolean remote_logging;
    
    public Log() {
        level = ELogLevel.NORMAL;
        remote_logging = false;
    }
    
    abstract public LinkedList<LogRecord> get_records();
    
    abstract public void put_record(LogRecord l_record);
    
    abstract public void set_informed(final Collection<LogRecord> l_records);
    
    public void finish() {        
    }
    
    public ELogLevel get_level() {
        return level;
    }
    public void set_level(ELogLevel l_level) {
        level = l_level;
    }
    
    public void set_remote_logging(boolean l_remote_logging) {
        remote_logging = l_remote_logging;
    }
    
    public boolean get_remote_logging() {
        return remote_logging;
    }
}
