/*
 * Builds the device object from Build fields read at each call and the stored resolution, which is
 * null, and so omitted, while unset.
 */
package com.igaworks.adbrix.internal.provider;

import android.os.Build;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/** The device part of an event: OS, model and the stored screen resolution. */
public class DeviceProfileProvider {
    private final Preference preference;

    public DeviceProfileProvider(Preference preference) {
        this.preference = preference;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("os", "Android " + Build.VERSION.RELEASE)
                .put("model", Build.MODEL)
                .put("resolution", preference.getString(ConstantTable.STRING_DEVICE_RESOLUTION.getKey(), null));
    }
}
