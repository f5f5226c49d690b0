package com.igaworks.adbrix.internal.tracking;

import com.igaworks.adbrix.internal.common.BaseManager;
import com.igaworks.adbrix.internal.preference.Preference;

import org.json.JSONObject;

/** An event's name and parameters. */
public class EventMessage {
    private final String name;
    private final JSONObject params;

    public EventMessage(String name, JSONObject params, Preference preference) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    public JSONObject getParams() {
        return params;
    }

    /** True when the remote configuration blocks this event by its name. */
    public boolean isBlockedByRemoteConfig(Preference preference) {
        return BaseManager.isBlocked(preference, name);
    }
}
