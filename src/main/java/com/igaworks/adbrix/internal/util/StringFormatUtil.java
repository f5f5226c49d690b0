package com.igaworks.adbrix.internal.util;

import java.util.Locale;

public class StringFormatUtil {
    /** String.format in a fixed locale, so logged numbers read the same on every device. */
    public static String format(String format, Object... args) {
        return String.format(Locale.US, format, args);
    }
}
