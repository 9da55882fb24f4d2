/*
 * Each of the four overloads first uses exclusive-or to settle the case where exactly one argument
 * is null. Otherwise both are null, giving 0, or both are present and are compared by value.
 */
package ru.p5277.controller.base.utils;

/**
 * Null-safe comparison of boxed values; null sorts before any non-null value.
 */
public class Compare {
    public static int compare(final Long l_val1, final Long l_val2) {
        // True only when exactly one side is null: (null, 5) gives -1 and (5, null) gives 1.
        if ((null == l_val1) ^ (null == l_val2)) {
            return null == l_val1 ? -1 : 1;
        }
        // Past the check, both are null or neither is, so unboxing l_val2 cannot throw.
        return null == l_val1 ? 0 : l_val1 > l_val2 ? 1 : l_val1 < l_val2 ? -1 : 0;
    }

    public static int compare(final String l_val1, final String l_val2) {
        if ((null == l_val1) ^ (null == l_val2)) {
            return null == l_val1 ? -1 : 1;
        }
        return null == l_val1 ? 0 : l_val1.compareTo(l_val2);
    }

    public static int compare(final Double l_value_1, final Double l_value_2) {
        if ((null == l_value_1) ^ (null == l_value_2)) {
            return null == l_value_1 ? -1 : 1;
        }
        // Double.compare places NaN above every other value and -0.0 below 0.0.
        return null == l_value_1 ? 0 : Double.compare(l_value_1, l_value_2);
    }

    public static int compare(final Integer l_value_1, final Integer l_value_2) {
        if ((null == l_value_1) ^ (null == l_value_2)) {
            return null == l_value_1 ? -1 : 1;
        }
        return null == l_value_1 ? 0 : l_value_1 > l_value_2 ? 1 : l_value_1 < l_value_2 ? -1 : 0;
    }
}
