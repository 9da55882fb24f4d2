package ru.p5277.controller.base.enums;

public enum EState {
    CONNECTING(5),
    ONLINE(10),
    OFFLINE(5),
    SLEEP(15),
    DISABLED(60);
    
    private int heartbeat_period;

    EState(int l_heartbeat_period) {heartbeat_period = l_heartbeat_period;}
    
    public int get_heartbeat_period() {return heartbeat_period;}
}
