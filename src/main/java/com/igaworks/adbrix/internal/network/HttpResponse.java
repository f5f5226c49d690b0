package com.igaworks.adbrix.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/** The event server's answer: HTTP status and message, the body, or the error that stopped it. */
public class HttpResponse {
    public static final String RESULT_CODE = "result_code";
    private final int statusCode;
    private final String message;
    private final String body;
    private final Exception error;

    public HttpResponse(int statusCode, String message, String body, Exception error) {
        this.statusCode = statusCode;
        this.message = message;
        this.body = body;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessage() {
        return message;
    }

    public String getBody() {
        return body;
    }

    public Exception getError() {
        return error;
    }

    /** The body's JSON, or null when there is no body or it is not a JSON object. */
    protected JSONObject getJson() {
        try {
            return body == null ? null : new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }

    /** The result code in the body, -1 when the body has none. */
    public int getResultCode() {
        JSONObject json = getJson();
        return json == null ? -1 : json.optInt(RESULT_CODE, -1);
    }
}
