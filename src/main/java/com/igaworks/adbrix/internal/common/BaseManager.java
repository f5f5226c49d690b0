package com.igaworks.adbrix.internal.common;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;

import java.util.Arrays;

/** Base of the SDK's managers: reads the remote configuration's block list from Preference. */
public class BaseManager {
    private final Preference preference;

    public BaseManager(Preference preference) {
        this.preference = preference;
    }

    /** True when the stored remote-config list names this feature or event. */
    public static boolean isBlocked(Preference preference, String name) {
        String blocked = preference.getString(ConstantTable.STRING_REMOTE_CONFIG_BLOCKED.getKey(), "");
        return Arrays.asList(blocked.split(",")).contains(name);
    }

    public boolean isBlocked(String name) {
        return isBlocked(preference, name);
    }
}
