/*
 * Pairs a result code with its link in final fields, set once by the constructor and only read
 * afterwards.
 */
package com.igaworks.adbrix;

import com.igaworks.adbrix.constants.ABDeepLinkResult;

/** A deferred deep link handed to the app's listener. */
public class AdbrixDeepLink {
    private final ABDeepLinkResult result;
    private final String deepLink;

    public AdbrixDeepLink(ABDeepLinkResult result, String deepLink) {
        this.result = result;
        this.deepLink = deepLink;
    }

    public ABDeepLinkResult getResult() {
        return result;
    }

    public String getDeepLink() {
        return deepLink;
    }
}
