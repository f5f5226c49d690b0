/*
 * An Event whose JSON also carries parent_id, the id of the event it was made for, set through
 * setParentId after construction.
 */
package com.igaworks.adbrix.internal.event;

import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.tracking.EventMessage;

import org.json.JSONException;
import org.json.JSONObject;

/** The request for a deferred deep link, linked to the session event that caused it. */
public class DeferredDeepLinkEvent extends Event {
    /**
     * Null until setParentId is called; org.json's put removes a key given a null value, so
     * parent_id is absent from the JSON until then.
     */
    private String parentId;

    public DeferredDeepLinkEvent(
            String category,
            EventMessage eventMessage,
            Preference preference,
            DeviceProfileProvider deviceProfileProvider,
            UserPropertyProvider userPropertyProvider,
            IdentityProvider identityProvider) {
        super(category, eventMessage, preference, deviceProfileProvider, userPropertyProvider, identityProvider);
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return super.toJson().put("parent_id", parentId);
    }
}
