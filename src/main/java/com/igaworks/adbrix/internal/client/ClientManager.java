package com.igaworks.adbrix.internal.client;

import com.igaworks.adbrix.internal.task.TaskExecutor;

/** Gives the client that talks to the event server at the address from the app's manifest. */
public class ClientManager {
    private final String serverUrl;

    public ClientManager(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public EventClient getClient(TaskExecutor executor) {
        return new EventClient(serverUrl, executor);
    }
}
