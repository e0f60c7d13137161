/*
 * Buffers events in memory and turns them into one pipe-separated string, emptying the buffers
 * each time it does so. Each addEvent and addFeatureViewedEvent overload builds a ValvobexEvent
 * with a name, optional string and int values marked as set, and the current time, then appends it
 * to the list. addCountedEvent keeps a counter and a first-seen time per name instead of storing
 * separate entries. getEventsString writes the listed events first and the counted ones after,
 * then clears all three collections, so each event is reported by one call only.
 */
package com.valvobex.events;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValvobexEventLogger {
    
    /**
     * Shared logger. No constructor is declared, so the implicit public one still lets other,
     * separate instances exist.
     */
    public static ValvobexEventLogger instance = new ValvobexEventLogger();
    
    /**
     * Raw list of ValvobexEvent in insertion order, emptied by getEventsString.
     */
    private List events = new ArrayList();
    
    /**
     * Maps a name to its Integer count. It is kept keyed alike with countedEventsTimes, which
     * holds the Date of the first call for that name since the last flush.
     */
    private Map countedEvents = new HashMap();
    private Map countedEventsTimes = new HashMap();
    
    public void addCountedEvent(String name) {
    	
    	int count = 0;
    	
    	// The time is stored only on the first sighting, so three calls with "tap" give count 3
    	// and the time of the first call.
    	if (countedEvents.containsKey(name)) {
    		count = (Integer)countedEvents.get(name);
    	}
    	else {
    		countedEventsTimes.put(name, new Date());
    	}
    	
    	count++;
    	
    	countedEvents.put(name, count);
    	
    }
    
    
    public void addEvent(String name) {
        
        // Fields that the chosen overload does not set keep the constructor defaults and their Set
        // flags stay false, so they are left out of the output.
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = name;
        event.time = new Date();
        
        events.add(event);
    }
    
    public void addEvent(String name, int varInt) {
        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = name;
        event.varInt = varInt;
        event.varIntSet = true;
        event.time = new Date();
        
        events.add(event);
    }
    
    public void addEvent(String name, String varStr) {
        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = name;
        event.varStr = varStr;
        event.varStrSet = true;
        event.time = new Date();
        
        events.add(event);
    }
    
    public void addEvent(String name, String varStr, int varInt) {
        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = name;
        event.varStr = varStr;
        event.varStrSet = true;
        event.varInt = varInt;
        event.varIntSet = true;
        event.time = new Date();
                
        events.add(event);
    }    
    
    public void addEvent(String name, String varStr, String varStr2) {
        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = name;
        event.varStr = varStr;
        event.varStrSet = true;
        event.varStr2 = varStr2;
        event.varStr2Set = true;
        event.time = new Date();
                
        events.add(event);
    }  
    
    /**
     * Same result as addEvent("feature-viewed", varStr).
     */
    public void addFeatureViewedEvent(String varStr) {
        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = "feature-viewed";
        event.varStr = varStr;
        event.varStrSet = true;
        event.time = new Date();
        
        events.add(event);
    }
    
    public void addFeatureViewedEvent(String varStr, int varInt) {
    	        
        ValvobexEvent event = new ValvobexEvent(this);
        
        event.name = "feature-viewed";
        event.varStr = varStr;
        event.varStrSet = true;
        event.varInt = varInt;
        event.varIntSet = true;
        event.time = new Date();
                
        events.add(event);
    }  
    
    /**
     * Each event is written as name, then varStr, varStr2 and varInt in that order, each followed
     * by ";" only when set, then whole seconds since the epoch and "|". For example,
     * addEvent("buy","gold",5) at millis 1500000000123 gives "buy;gold;5;1500000000|". A set but
     * null varStr prints "null".
     */
    public String getEventsString() {
    	
        String eventsString = "";
        
        Iterator iter = events.iterator();
        
        while (iter.hasNext()) {
            
            ValvobexEvent event = (ValvobexEvent)iter.next();
            
            String eventValues = "";
            
            if (event.varStrSet) {
                eventValues += event.varStr + ";";
            }
            
            if (event.varStr2Set) {
                eventValues += event.varStr2 + ";";
            }
            
            if (event.varIntSet) {
                eventValues += event.varInt + ";";
            }
            
            eventsString += event.name + ";" + eventValues + event.time.getTime()/1000 + "|";
        }
        
        // Cleared only after serializing, so the events are dropped only once they are in the
        // returned string.
        events.clear();
        
        // Counted entries use "name:count;seconds|", with a colon after the name. They follow
        // HashMap order, not the order they were added.
        Iterator iter2 = countedEvents.keySet().iterator();
        
        while (iter2.hasNext()) {
        	
        	String key = (String)iter2.next();        	
        	Date time = (Date)countedEventsTimes.get(key);
        	
        	eventsString += key + ":" + countedEvents.get(key) + ";" + time.getTime()/1000 + "|"; 
        }    
        
        // Both maps are cleared together so that every counted name keeps a matching time.
        countedEvents.clear();
        countedEventsTimes.clear();
        
        return eventsString;
    }
    
    /**
     * Inner class holding one buffered event; each Set flag tells getEventsString whether its
     * value is written.
     */
    class ValvobexEvent {
        
        ValvobexEventLogger logger;
                
        String name;
        
        String varStr;
        boolean varStrSet;
        
        String varStr2;
        boolean varStr2Set;
        
        int varInt;
        boolean varIntSet;
        
        Date time;
        
        ValvobexEvent(ValvobexEventLogger logger) {
            
            this.logger = logger;
            
            varStr = null;
            varStrSet = false;
            
            varStr2 = null;
            varStr2Set = false;
            
            // The -1 default is never emitted, because varInt is written only when varIntSet is
            // true.
            varInt = -1;
            varIntSet = false;
        }
    }
}
