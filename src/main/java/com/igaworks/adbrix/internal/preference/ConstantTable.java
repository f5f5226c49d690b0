package com.igaworks.adbrix.internal.preference;

/** The keys of the values the SDK keeps in {@link Preference}. */
public enum ConstantTable {
    STRING_PACKAGE_NAME,
    STRING_DEVICE_ID,
    STRING_DEVICE_RESOLUTION,
    STRING_USER_PROPERTIES,
    /** Comma-separated names blocked by remote configuration ("session" or an event name). */
    STRING_REMOTE_CONFIG_BLOCKED,
    STRING_LAST_FIRST_OPEN_ID,
    STRING_LAST_OPEN_ID,
    STRING_LAST_DEEPLINK_ID,
    STRING_LAST_ABX_TID,
    STRING_LAST_START_SESSION_ID,
    STRING_LAST_END_SESSION_ID,
    STRING_LAST_DEFERRED_DEEP_LINK,
    INT_LAST_DEFERRED_DEEP_LINK_RESULT,
    LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP,
    LONG_LAST_ON_RESUME_TIME,
    LONG_LAST_ON_PAUSE_TIME,
    LONG_LAST_SESSION_START_TIME,
    LONG_LAST_SESSION_END_TIME;

    public String getKey() {
        return name();
    }
}
