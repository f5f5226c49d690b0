package com.igaworks.adbrix.internal.util;

import android.content.Intent;
import android.net.Uri;

/** Reads the SDK's deep links: links whose URI holds abx_tid. */
public class DeepLinkUtil {
    public static final String ABX_TID = "abx_tid";

    public static boolean isAdbrixDeepLink(Intent intent) {
        Uri uri = intent.getData();
        return ObjectUtil.isNotNull(uri) && uri.toString().contains(ABX_TID);
    }

    /**
     * The intent's link. With hierarchicalOnly, null for an opaque link (such as "app:abx_tid=1"),
     * whose query parameters can't be read.
     */
    public static Uri getDeepLinkUri(Intent intent, boolean hierarchicalOnly) {
        Uri uri = intent.getData();
        if (ObjectUtil.isNull(uri) || (hierarchicalOnly && uri.isOpaque())) {
            return null;
        }
        return uri;
    }

    /**
     * A link is already handled when it has no abx_tid to report or its abx_tid is the last one
     * sent. An app link is checked the same way.
     */
    public static boolean isAlreadyHandled(String deepLink, String abxTid, boolean isAppLink, String lastAbxTid) {
        return ObjectUtil.isNull(deepLink) || ObjectUtil.isNull(abxTid) || abxTid.equals(lastAbxTid);
    }
}
