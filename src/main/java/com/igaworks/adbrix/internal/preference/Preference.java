/*
 * Caches writes in memory and reads them back before they are saved. The typed putters add to a
 * pending map, and get checks that map first before falling back to SharedPreferences. commit
 * copies every pending entry into one editor by its runtime type, writes it synchronously, then
 * empties the map. Every access to the pending map goes through synchronized methods.
 */
package com.igaworks.adbrix.internal.preference;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's stored values, over SharedPreferences. A value put is read back at once; commit()
 * writes what was put since the last commit.
 */
public class Preference {
    private static final String NAME = "adbrix";
    private final SharedPreferences sharedPreferences;
    private final Map<String, Object> pending = new HashMap<>();

    public Preference(Context context) {
        sharedPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    private synchronized Object get(String key, Object defaultValue) {
        // A pending value wins even when it is null, so after putString with null the key reads as
        // the default until commit.
        Object value = pending.containsKey(key) ? pending.get(key) : sharedPreferences.getAll().get(key);
        return value == null ? defaultValue : value;
    }

    private synchronized void put(String key, Object value) {
        pending.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        return (String) get(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        // The unboxing cast expects a Long under the key; a missing key returns the boxed default.
        return (Long) get(key, defaultValue);
    }

    public void putString(String key, String value) {
        put(key, value);
    }

    public void putLong(String key, long value) {
        put(key, value);
    }

    public void putInt(String key, int value) {
        put(key, value);
    }

    public synchronized void commit() {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        for (Map.Entry<String, Object> entry : pending.entrySet()) {
            Object value = entry.getValue();
            // Long and Integer keep their types; anything else, including null, goes through
            // putString.
            if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else {
                editor.putString(entry.getKey(), (String) value);
            }
        }
        editor.commit();
        pending.clear();
    }
}
