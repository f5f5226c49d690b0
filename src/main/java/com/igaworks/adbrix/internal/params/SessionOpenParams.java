package com.igaworks.adbrix.internal.params;

import android.app.Activity;
import android.content.Intent;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.util.DeepLinkUtil;
import com.igaworks.adbrix.internal.util.ObjectUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start_session parameters. The open type is first_open while no first open is stored (it wins
 * over a link), deeplink_open when the launching intent is an SDK deep link, else open.
 */
public class SessionOpenParams {
    private final String openType;
    private final String deepLink;

    public SessionOpenParams(Preference preference, Activity activity, Intent intent) {
        boolean isDeepLink = ObjectUtil.isNotNull(intent) && DeepLinkUtil.isAdbrixDeepLink(intent);
        if (ObjectUtil.isNull(preference.getString(ConstantTable.STRING_LAST_FIRST_OPEN_ID.getKey(), null))) {
            openType = "first_open";
        } else if (isDeepLink) {
            openType = "deeplink_open";
        } else {
            openType = "open";
        }
        deepLink = isDeepLink ? intent.getDataString() : null;
    }

    public String getOpenType() {
        return openType;
    }

    public JSONObject getParams() {
        try {
            return new JSONObject().put("open_type", openType).put("deeplink", deepLink);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
