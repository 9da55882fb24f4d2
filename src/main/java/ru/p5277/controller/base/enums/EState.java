/*
 * Connection states, each with a heartbeat period whose unit the code does not state. CONNECTING
 * and OFFLINE share the value 5. There is no numeric lookup, so states are identified only by the
 * constants themselves.
 */
package ru.p5277.controller.base.enums;

public enum EState {
    CONNECTING(5),
    ONLINE(10),
    OFFLINE(5),
    SLEEP(15),
    DISABLED(60);
    
    private int heatbeat_period;

    EState(int l_heatbeat_period) {heatbeat_period = l_heatbeat_period;}
    
    public int get_heartbeat_period() {return heatbeat_period;}
}
