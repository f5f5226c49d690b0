/*
 * Sends one event to the event server off the caller's thread. send posts a task on the shared
 * TaskExecutor with no delay. That task runs post, which writes the event's JSON as a UTF-8 POST
 * body to the server address plus "/" and the event's category. It then hands the event and the
 * resulting HttpResponse to the callback on the executor's thread.
 */
package com.igaworks.adbrix.internal.client;

import com.igaworks.adbrix.internal.callback.ResponseCallback;
import com.igaworks.adbrix.internal.event.BaseEvent;
import com.igaworks.adbrix.internal.network.HttpResponse;
import com.igaworks.adbrix.internal.task.DelayedTask;
import com.igaworks.adbrix.internal.task.TaskExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Posts an event's JSON to &lt;server&gt;/&lt;category&gt; on the executor. */
public class EventClient {
    private final String serverUrl;
    private final TaskExecutor executor;

    public EventClient(String serverUrl, TaskExecutor executor) {
        this.serverUrl = serverUrl;
        this.executor = executor;
    }

    public void send(final BaseEvent event, final ResponseCallback callback) {
        executor.schedule(new DelayedTask(new Runnable() {
            @Override
            public void run() {
                callback.onResponse(event, post(event));
            }
        }), 0);
    }

    private HttpResponse post(BaseEvent event) {
        HttpURLConnection connection = null;
        try {
            // The body is built before any connection opens, so a JSONException here yields the -1
            // response without touching the network.
            byte[] body = event.toJson().toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(serverUrl + "/" + event.getCategory()).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which may be null,
            // and then the response body is null.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return new HttpResponse(status, connection.getResponseMessage(), text, null);
        } catch (IOException | org.json.JSONException e) {
            // IO and JSON failures become a response with status -1, the exception's message and
            // the exception itself, so the callback gets a status instead of a throw.
            return new HttpResponse(-1, e.getMessage(), null, e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
