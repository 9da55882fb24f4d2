/*
 * Counts attempts from 1 and reports whether another repeat is allowed, until the count is reset
 * to 1.
 */
package ru.p5277.controller.base.data;

public class RepeateCounter {
    
    public static final int MAX_REPEATING = 3;
    private int repeate_counter = 1;

    public int get_repeate_counter() {
        return repeate_counter;
    }
        
    public boolean has_next_repeate() {
        // Post-increment, so counters 1 and 2 return true and 3 returns false.
        return MAX_REPEATING > repeate_counter++;
    }
    
    public void reset_repeate_counter() {
        repeate_counter = 1;
    }
}
