/*
 * Holds events until they can be sent, then hands each to a new EventClient. dispatch and
 * setActive are synchronized and both drain the queue through flush. flush only schedules the
 * sends; the network work and the logging callback run later on the executor thread, in the order
 * the events were polled.
 */
package com.igaworks.adbrix.internal.tracking;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.internal.callback.ResponseCallback;
import com.igaworks.adbrix.internal.client.ClientManager;
import com.igaworks.adbrix.internal.event.BaseEvent;
import com.igaworks.adbrix.internal.event.Event;
import com.igaworks.adbrix.internal.network.HttpResponse;
import com.igaworks.adbrix.internal.task.TaskExecutor;
import com.igaworks.adbrix.internal.util.StringFormatUtil;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.Queue;

/**
 * Queues events in dispatch order. The queue is sent while the handler is active (the app is in
 * the foreground) or when a dispatch asks to send at once; otherwise events wait for setActive(true).
 */
public class EventHandler {
    private static final String TAG = "EventHandler";
    private final ClientManager clientManager;
    private final TaskExecutor executor;
    private final Queue<Event> queue = new ArrayDeque<>();
    /**
     * False at start, so events stay queued until setActive(true) unless a dispatch asks to send
     * at once.
     */
    private boolean active;

    public EventHandler(ClientManager clientManager, TaskExecutor executor) {
        this.clientManager = clientManager;
        this.executor = executor;
    }

    public synchronized void setActive(boolean active) {
        this.active = active;
        if (active) {
            flush();
        }
    }

    public synchronized void dispatch(Event event, String id, Date timestamp, boolean sendNow) {
        // ArrayDeque rejects null, so a null event throws here before anything is logged.
        queue.add(event);
        Adbrix.getInstance().getLogger().v(TAG, StringFormatUtil.format(
                "dispatch : category=%s, id=%s, time=%d", event.getCategory(), id, timestamp.getTime()));
        if (active || sendNow) {
            flush();
        }
    }

    private void flush() {
        // Drains every waiting event, oldest first, including those queued while inactive.
        while (!queue.isEmpty()) {
            clientManager.getClient(executor).send(queue.poll(), new ResponseCallback() {
                @Override
                public void onResponse(BaseEvent event, HttpResponse response) {
                    Adbrix.getInstance().getLogger().v(TAG, StringFormatUtil.format(
                            "sent : category=%s, id=%s, status=%d", event.getCategory(), event.getId(),
                            response.getStatusCode()));
                }
            });
        }
    }
}
