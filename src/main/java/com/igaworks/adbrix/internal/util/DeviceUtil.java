package com.igaworks.adbrix.internal.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class DeviceUtil {
    /** The screen's resolution as "WxH" in pixels. */
    public static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }
}
