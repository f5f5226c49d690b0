package com.igaworks.adbrix.internal.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /** The screen's resolution as "WxH" in pixels; the system's display with a null context. */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = (context == null ? Resources.getSystem() : context.getResources()).getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
