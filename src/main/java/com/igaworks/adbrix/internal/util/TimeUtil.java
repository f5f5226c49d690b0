/*
 * Converts seconds, or minutes through seconds, to milliseconds by multiplying.
 */
package com.igaworks.adbrix.internal.util;

public class TimeUtil {
    /** 60 s gives 60,000 ms. */
    public static long secondsToMillis(long seconds) {
        return seconds * 1000L;
    }

    /** 1 min gives 60,000 ms. */
    public static long minutesToMillis(long minutes) {
        return secondsToMillis(minutes * 60L);
    }
}
