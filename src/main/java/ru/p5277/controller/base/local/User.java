/*
 * Holds a user's numeric id and login, readable through getters.
 */
package ru.p5277.controller.base.local;

public class User {
    private long id;
    private String login;

    public long get_id() {
        return id;
    }

    public String get_login() {
        return login;
    }
    
}
