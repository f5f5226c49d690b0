/*
 * Thin pass-through: each method forwards tag and message to the android.util.Log call of the same
 * level.
 */
package com.igaworks.adbrix.internal.support.logger;

import android.util.Log;

/** The SDK's log, over android.util.Log. */
public class Logger {
    public void v(String tag, String message) {
        Log.v(tag, message);
    }

    public void d(String tag, String message) {
        Log.d(tag, message);
    }

    public void i(String tag, String message) {
        Log.i(tag, message);
    }

    public void w(String tag, String message) {
        Log.w(tag, message);
    }
}
