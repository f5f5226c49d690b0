package com.igaworks.adbrix.internal.event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.UUID;

/** What every event sent to the server has: an id, its category, event time and log time. */
public abstract class BaseEvent {
    private final String id = UUID.randomUUID().toString();
    private final String category;
    private Date eventTime = new Date(System.currentTimeMillis());
    private Date logTime = eventTime;

    protected BaseEvent(String category) {
        this.category = category;
    }

    public String getId() {
        return id;
    }

    /** The server path the event is posted to. */
    public String getCategory() {
        return category;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }

    public void setLogTime(Date logTime) {
        this.logTime = logTime;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("event_time", eventTime.getTime())
                .put("log_time", logTime.getTime());
    }
}
