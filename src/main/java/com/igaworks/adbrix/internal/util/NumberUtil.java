package com.igaworks.adbrix.internal.util;

public class NumberUtil {
    /** 65,500 / 1000.0 gives 65.5; a caller's cast to a whole number truncates it to 65. */
    public static double divide(double dividend, double divisor) {
        return dividend / divisor;
    }
}
