package com.igaworks.adbrix.internal.callback;

import com.igaworks.adbrix.internal.event.BaseEvent;
import com.igaworks.adbrix.internal.network.HttpResponse;

/** Called with the event server's answer to a sent event. */
public interface ResponseCallback {
    void onResponse(BaseEvent event, HttpResponse response);
}
