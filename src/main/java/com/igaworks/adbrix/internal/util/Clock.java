/*
 * Returns the system wall-clock time in milliseconds.
 */
package com.igaworks.adbrix.internal.util;

/** The wall clock. */
public class Clock {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
