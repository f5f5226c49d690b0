/*
 * Checks the SDK rules that the app's jobs depend on. These are event queuing and send order, the
 * choice of open type, the derived session length, deep link checks and deferred deep link
 * success. Each test's steps share one Preference over the application, so a value one step stores
 * is read by the next step's objects.
 */
package com.igaworks.adbrix.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.internal.client.ClientManager;
import com.igaworks.adbrix.internal.event.Event;
import com.igaworks.adbrix.internal.network.DeferredDeepLinkResponse;
import com.igaworks.adbrix.internal.params.SessionEndParams;
import com.igaworks.adbrix.internal.params.SessionOpenParams;
import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.task.TaskExecutor;
import com.igaworks.adbrix.internal.tracking.EventHandler;
import com.igaworks.adbrix.internal.tracking.EventMessage;
import com.igaworks.adbrix.internal.util.DeepLinkUtil;

import eventserver.EventServer;
import jaltador.billion.AppJobsTest;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Date;

/** The rules the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private final Preference preference = new Preference(RuntimeEnvironment.getApplication());

    /**
     * The message has null params, and toJson is overridden so the body holds only the category as
     * name. The expected paths, such as /a, show that each event goes to a path named after it.
     */
    private Event event(String name) {
        return new Event(name, new EventMessage(name, null, preference), preference, null, null, null) {
            @Override
            public JSONObject toJson() throws JSONException {
                return new JSONObject().put("name", getCategory());
            }
        };
    }

    @Test
    public void eventHandlerQueuesWhileInactiveAndSendsInDispatchOrder() throws Exception {
        EventServer server = AppJobsTest.startServer(null);
        EventHandler handler = new EventHandler(new ClientManager(AppJobsTest.SERVER), new TaskExecutor());
        // a and b are dispatched with the last flag false, and the server still has 0 requests
        // after a second. now, dispatched with true, brings the count to 3, so the held events go
        // out with it.
        for (String name : new String[] {"a", "b", "now"}) {
            handler.dispatch(event(name), name, new Date(), name.equals("now"));
            AppJobsTest.runTasks(Duration.ofSeconds(1));
            assertEquals(name.equals("now") ? 3 : 0, server.getRequests().size());
        }
        // waits is queued while the handler is inactive. The expected list puts it before active,
        // so dispatch order holds across setActive(true).
        handler.dispatch(event("waits"), "waits", new Date(), false);
        handler.setActive(true);
        handler.dispatch(event("active"), "active", new Date(), false);
        AppJobsTest.runTasks(Duration.ofSeconds(1));
        server.stop();
        assertEquals("[/a, /b, /now, /waits, /active]",
                server.getRequests().stream().map(EventServer.Request::path).toList().toString());
    }

    @Test
    public void openTypeIsFirstOpenThenDeepLinkOpenOrOpen() {
        // With no first-open id stored, even a deep link intent gives first_open.
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("billion://open?abx_tid=t1"));
        assertEquals("first_open", new SessionOpenParams(preference, null, deepLink).getOpenType());
        // With an id stored, the deep link gives deeplink_open, and a MAIN intent without data
        // gives open.
        preference.putString(ConstantTable.STRING_LAST_FIRST_OPEN_ID.getKey(), "id");
        assertEquals("deeplink_open", new SessionOpenParams(preference, null, deepLink).getOpenType());
        assertEquals("open", new SessionOpenParams(preference, null, new Intent(Intent.ACTION_MAIN)).getOpenType());
    }

    @Test
    public void sessionLengthIsWholeSecondsFromStoredStartToEnd() throws Exception {
        // 75,500 − 10,000 = 65,500 ms, which is 65.5 s and is reported as 65.
        preference.putLong(ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(), 10_000);
        preference.putLong(ConstantTable.LONG_LAST_SESSION_END_TIME.getKey(), 75_500);
        assertEquals(65, new SessionEndParams(preference).getParams().getLong("session_length"));
    }

    @Test
    public void sdkDeepLinkHoldsAbxTidAndIsHandledOncePerTid() {
        // The check needs intent data whose text contains abx_tid, so both of these fail.
        assertFalse(DeepLinkUtil.isAdbrixDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("billion://o?x=1"))));
        assertFalse(DeepLinkUtil.isAdbrixDeepLink(new Intent(Intent.ACTION_MAIN)));
        // billion:abx_tid=1 is opaque, so a request for hierarchical links only gives null.
        assertNull(DeepLinkUtil.getDeepLinkUri(new Intent(Intent.ACTION_VIEW, Uri.parse("billion:abx_tid=1")), true));
        // The same tid as the last one sent counts as handled, while t2 against t1 does not. A
        // null tid counts as handled even though the text holds abx_tid after '#'.
        assertTrue(DeepLinkUtil.isAlreadyHandled("billion://o?abx_tid=t1", "t1", false, "t1"));
        assertFalse(DeepLinkUtil.isAlreadyHandled("billion://o?abx_tid=t2", "t2", false, "t1"));
        assertTrue(DeepLinkUtil.isAlreadyHandled("billion://o#abx_tid=t1", null, false, null));
    }

    @Test
    public void deferredDeepLinkResponseSucceedsOnlyWithSuccessCodeAndLink() {
        // Success needs status 200, result_code 0 and a deep_link. Status 500 fails even with a
        // good body.
        DeferredDeepLinkResponse ok =
                new DeferredDeepLinkResponse(200, "OK", "{\"result_code\":0,\"deep_link\":\"billion://p\"}", null);
        assertTrue(ok.isSuccess());
        assertEquals("billion://p", ok.getDeepLink());
        assertFalse(new DeferredDeepLinkResponse(200, "OK", "{\"result_code\":1}", null).isSuccess());
        assertFalse(new DeferredDeepLinkResponse(500, "Error", "{\"result_code\":0,\"deep_link\":\"x\"}", null).isSuccess());
        assertEquals(-1, new DeferredDeepLinkResponse(-1, "refused", null, new Exception()).getResultCode());
    }
}
