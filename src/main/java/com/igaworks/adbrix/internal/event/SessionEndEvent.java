/*
 * Event for the end of a session. The session id is read from Preference once, in the constructor,
 * so a later change to the stored end id does not alter an event already made. With nothing
 * stored, the id stays null and is left out of the JSON.
 */
package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.tracking.EventMessage;

/** A session event carrying the session id, the id stored under STRING_LAST_END_SESSION_ID when it was made. */
public class SessionEndEvent extends Event {
    public SessionEndEvent(
            String category,
            EventMessage eventMessage,
            Preference preference,
            DeviceProfileProvider deviceProfileProvider,
            UserPropertyProvider userPropertyProvider,
            IdentityProvider identityProvider) {
        super(category, eventMessage, preference, deviceProfileProvider, userPropertyProvider, identityProvider);
        sessionId = preference.getString(ConstantTable.STRING_LAST_END_SESSION_ID.getKey(), null);
    }
}
