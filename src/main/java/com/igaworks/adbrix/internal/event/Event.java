/*
 * Builds the full JSON for a tracked event: BaseEvent's id and times, then the message's name and
 * params, and the device, identity and user property objects. Each provider is asked at toJson
 * time. The JSON therefore reflects the values stored when it is built, not when the event was
 * made.
 */
package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.tracking.EventMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** An event with its message and the device, identity and user property parts. */
public class Event extends BaseEvent {
    private final EventMessage eventMessage;
    private final DeviceProfileProvider deviceProfileProvider;
    private final UserPropertyProvider userPropertyProvider;
    private final IdentityProvider identityProvider;
    /** Set by the session events; left out of the JSON while null. */
    protected String sessionId;

    public Event(
            String category,
            EventMessage eventMessage,
            Preference preference,
            DeviceProfileProvider deviceProfileProvider,
            UserPropertyProvider userPropertyProvider,
            IdentityProvider identityProvider) {
        super(category);
        this.eventMessage = eventMessage;
        this.deviceProfileProvider = deviceProfileProvider;
        this.userPropertyProvider = userPropertyProvider;
        this.identityProvider = identityProvider;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Any provider's JSONException passes to the caller; EventClient turns it into a -1
        // response.
        return super.toJson()
                .put("name", eventMessage.getName())
                .put("params", eventMessage.getParams())
                .put("device", deviceProfileProvider.toJson())
                .put("identity", identityProvider.toJson())
                .put("user_properties", userPropertyProvider.toJson())
                .put("session_id", sessionId);
    }
}
