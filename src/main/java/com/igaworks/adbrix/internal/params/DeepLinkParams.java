/*
 * Packs a deep link and its two tracking values into the params object of a deeplink_open event.
 */
package com.igaworks.adbrix.internal.params;

import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/** The deeplink_open parameters: the link and its abx_tid and abx_tracker_id. */
public class DeepLinkParams {
    private final String deepLink;
    private final String abxTid;
    private final String abxTrackerId;

    public DeepLinkParams(Preference preference, String deepLink, String abxTid, String abxTrackerId) {
        this.deepLink = deepLink;
        this.abxTid = abxTid;
        this.abxTrackerId = abxTrackerId;
    }

    public JSONObject getParams() {
        try {
            return new JSONObject()
                    .put("deeplink", deepLink)
                    .put("abx_tid", abxTid)
                    .put("abx_tracker_id", abxTrackerId);
        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, neither possible with these
            // fixed keys and string values, so the exception is wrapped instead of declared.
            throw new IllegalStateException(e);
        }
    }
}
