/*
 * One log entry, built entirely at construction: it captures the type, the timestamp and the
 * creating thread's id, and renders the payload into text behind a tag prefix. get_wobjs
 * serializes these four values into a wObject keyed by wDict fields. toString gives a readable
 * line with the time of day and the thread id in hex.
 */
package ru.p5277.controller.base.log;

import c5277_interfaces.Packet;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ELogType;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import ru.p5277.common.wDict;
import ru.pp.w5277c.wprot.wNumber;
import ru.pp.w5277c.wprot.wObject;
import ru.pp.w5277c.wprot.wString;

public class LogRecord {
    private ELogType type;
    private long timestamp;
    private long thread_id;
    private StringBuilder text;
    
    private SimpleDateFormat sdf;
    
    /**
     * l_tag must not be null, since isEmpty is called on it; an empty tag prints as "[---] ".
     */
    public LogRecord(long l_timestamp, ELogType l_type, String l_tag, Object l_record) {
        thread_id = 0l;
        text = new StringBuilder();
        sdf = new SimpleDateFormat("HH:mm:ss:SSS");
        
        type = l_type;
        timestamp = l_timestamp;
        thread_id = Thread.currentThread().getId();
        
        if(!l_tag.isEmpty()) {
            text.append("[");
            text.append(l_tag);
            text.append("] ");
        }
        else text.append("[---] ");

        // The payload is dispatched by runtime type, and the first match wins. A null l_record
        // fails every instanceof test, and its NullPointerException in the last branch is caught
        // below, so the text ends with that exception string.
        try {
            if(l_record instanceof StringBuffer) {
                text.append((StringBuffer)l_record);
            }
            else
            if(l_record instanceof StringBuilder) {
                text.append(l_record);
            }
            else
            if(l_record instanceof String) {
                text.append((String)l_record);
            }
            else 
            if(l_record instanceof Exception) {
                // An exception starts on a new line and lists each stack frame on its own
                // CRLF-separated line.
                text.append("\r\n");
                text.append(((Exception)l_record).toString());
                for(StackTraceElement stackTrace : ((Exception)l_record).getStackTrace()) {
                    text.append("\r\n");
                    text.append(stackTrace.toString());
                }
            }
            else
            if(l_record instanceof Collection) {
                text.append(((Collection)l_record).toString());
            }
            else
            if(l_record instanceof byte[]) {
                text.append("0x");
                text.append(Utils.printHexBinary((byte[])l_record));
            }
            else
            if(l_record instanceof Packet) {
                Packet bp = (Packet)l_record;
                
                text.append(bp.toString());
                
                // Only a nonzero packet timestamp gets a ttl suffix, which is the milliseconds
                // between that timestamp and now.
                if(0l != bp.get_timestamp()) {
                    text.append(", ttl:" + Long.toString(System.currentTimeMillis() - bp.get_timestamp()));
                }
            }
            else {
                text.append(" log_unknown_format:");
                text.append(l_record.toString());
            }
        }
        catch(Exception ex) {
            // Rendering errors are appended to the text, so the record is still produced.
            text.append(ex.toString());
            
            ex.printStackTrace();
        }
    }
        
    public wObject get_wobjs() throws UnsupportedEncodingException {
        wObject result = new wObject();
        
        result.add(new wNumber(wDict.TYPE, type.get_id()));
        result.add(new wNumber(wDict.TIMESTAMP, timestamp));
        result.add(new wNumber(wDict.THREAD, thread_id));
        result.add(new wString(wDict.TEXT, text.toString()));
        
        return result;
    }

    @Override
    public String toString() {
        // For example, a timestamp at 14:05:09.042 on thread 26 gives "14:05:09:042[1a][tag] ...".
        // The time uses the default time zone.
        return sdf.format(new Date(timestamp)) + "[" + Long.toHexString(thread_id) + "]" + text.toString();
    }
}
