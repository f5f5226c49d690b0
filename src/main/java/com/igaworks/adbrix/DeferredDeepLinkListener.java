package com.igaworks.adbrix;

import android.content.Context;

/** Set by the app through {@link AdbrixProperties} to receive the deferred deep link. */
public interface DeferredDeepLinkListener {
    void onDeferredDeepLinkReceived(Context context, AdbrixDeepLink deepLink);
}
