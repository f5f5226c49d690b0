package com.igaworks.adbrix;

/** Settings the app gives the SDK for the deferred deep link. */
public class AdbrixProperties {
    private static DeferredDeepLinkListener deferredDeepLinkListener;
    private static boolean deferredDeepLinkLaunchBlocked;

    public static DeferredDeepLinkListener getDeferredDeepLinkListener() {
        return deferredDeepLinkListener;
    }

    public static void setDeferredDeepLinkListener(DeferredDeepLinkListener listener) {
        deferredDeepLinkListener = listener;
    }

    public static boolean isDeferredDeepLinkLaunchBlocked() {
        return deferredDeepLinkLaunchBlocked;
    }

    /** With a listener set, true hands the link to the listener instead of opening it. */
    public static void setDeferredDeepLinkLaunchBlocked(boolean blocked) {
        deferredDeepLinkLaunchBlocked = blocked;
    }
}
