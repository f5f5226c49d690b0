package com.igaworks.adbrix.internal.provider;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONException;
import org.json.JSONObject;

/** The user property part of an event: the JSON object kept in Preference. */
public class UserPropertyProvider {
    private final Preference preference;

    public UserPropertyProvider(Preference preference) {
        this.preference = preference;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(preference.getString(ConstantTable.STRING_USER_PROPERTIES.getKey(), "{}"));
    }
}
