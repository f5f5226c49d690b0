/*
 * Gives every event the same device id. The stored id is read once; when none exists, a random
 * UUID is made, stored and committed, so later providers over the same storage reuse it.
 */
package com.igaworks.adbrix.internal.provider;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/** The identity part of an event: a device id made once and kept in Preference. */
public class IdentityProvider {
    private final String deviceId;

    public IdentityProvider(Preference preference) {
        String deviceId = preference.getString(ConstantTable.STRING_DEVICE_ID.getKey(), null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preference.putString(ConstantTable.STRING_DEVICE_ID.getKey(), deviceId);
            // Committed at once so the id is saved even if no other commit follows.
            preference.commit();
        }
        this.deviceId = deviceId;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("device_id", deviceId);
    }
}
