/*
 * Computes end_session's session_length once, in the constructor, from the start and end times
 * stored in Preference.
 */
package com.igaworks.adbrix.internal.params;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.NumberUtil;

import org.json.JSONException;
import org.json.JSONObject;

/** The end_session parameters: the session's length in whole seconds, from the stored start and end. */
public class SessionEndParams {
    private final long sessionLength;

    public SessionEndParams(Preference preference) {
        long start = preference.getLong(ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(), 0L);
        long end = preference.getLong(ConstantTable.LONG_LAST_SESSION_END_TIME.getKey(), 0L);
        // The cast to long drops any fraction: a 65,500 ms gap divided by 1000.0 gives 65.5 and is
        // sent as 65. A missing time reads as 0.
        sessionLength = (long) NumberUtil.divide(end - start, 1000.0);
    }

    public JSONObject getParams() {
        try {
            return new JSONObject().put("session_length", sessionLength);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
