/*
 * Holds only a numeric group id, with no accessors.
 */
package ru.p5277.controller.base.local;

public class UserGroup {
    private long id;
}
