/*
 * Direction of a gateway interface. GatewayInterface reads and writes it by constant name, so
 * renaming a constant changes the stored text.
 */
package ru.p5277.controller.base.enums;

public enum EDirection {
    IN,
    OUT
}
