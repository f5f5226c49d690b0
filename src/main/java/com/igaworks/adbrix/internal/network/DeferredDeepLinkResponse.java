package com.igaworks.adbrix.internal.network;

import com.igaworks.adbrix.constants.ABDeepLinkResult;

import org.json.JSONObject;

/** The answer to a deferred deep link request: the body holds a result code and the link. */
public class DeferredDeepLinkResponse extends HttpResponse {
    public static final String DEEP_LINK = "deep_link";

    public DeferredDeepLinkResponse(int statusCode, String message, String body, Exception error) {
        super(statusCode, message, body, error);
    }

    /** An HTTP 200 whose result is SUCCESS and that holds a link. */
    public boolean isSuccess() {
        return getStatusCode() == 200
                && getResultCode() == ABDeepLinkResult.SUCCESS.getCode()
                && getDeepLink() != null;
    }

    public String getDeepLink() {
        JSONObject json = getJson();
        return json == null || json.optString(DEEP_LINK).isEmpty() ? null : json.optString(DEEP_LINK);
    }

    public String getResultName() {
        ABDeepLinkResult result = ABDeepLinkResult.get(getResultCode());
        return result == null ? String.valueOf(getResultCode()) : result.name();
    }
}
