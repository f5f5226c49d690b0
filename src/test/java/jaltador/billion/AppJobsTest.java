package jaltador.billion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.igaworks.adbrix.AdbrixDeepLink;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.constants.ABDeepLinkResult;
import com.igaworks.adbrix.internal.client.ClientManager;
import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.task.TaskExecutor;
import com.igaworks.adbrix.internal.tracking.EventHandler;

import eventserver.EventServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the app as it starts (its Application from the manifest), against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    public static final String SERVER = "http://127.0.0.1:18765";
    static final String LINK = "billion://promo?abx_tid=d1";
    private final Application app = RuntimeEnvironment.getApplication();
    private EventServer server;

    @After
    public void tearDown() {
        server.stop();
        AdbrixProperties.setDeferredDeepLinkListener(null);
        AdbrixProperties.setDeferredDeepLinkLaunchBlocked(false);
    }

    public static EventServer startServer(String deepLink) throws Exception {
        EventServer server = new EventServer(18765, deepLink);
        server.start();
        return server;
    }

    public static void runTasks(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runTasks(Duration.ofSeconds(2));
        return activity;
    }

    private static Intent link(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private Preference preference(ConstantTable key, String value) {
        Preference preference = new Preference(app);
        preference.putString(key.getKey(), value);
        preference.commit();
        return preference;
    }

    /** The bodies of the requests received on this path, in order. */
    private List<JSONObject> received(String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (EventServer.Request request : server.getRequests()) {
            if (request.path().equals(path)) {
                bodies.add(new JSONObject(request.body()));
            }
        }
        return bodies;
    }

    private List<String> names() throws Exception {
        List<String> names = new ArrayList<>();
        for (EventServer.Request request : server.getRequests()) {
            names.add(new JSONObject(request.body()).getString("name"));
        }
        return names;
    }

    @Test
    public void firstLaunchStartsSessionWithFirstOpen() throws Exception {
        server = startServer(null);
        launch(new Intent(Intent.ACTION_MAIN));
        JSONObject start = received("/session").get(0);
        assertEquals("start_session", start.getString("name"));
        assertEquals("first_open", start.getJSONObject("params").getString("open_type"));
        assertEquals(new Preference(app).getString(ConstantTable.STRING_LAST_START_SESSION_ID.getKey(), null),
                start.getString("session_id"));
        assertTrue(start.getJSONObject("device").getString("resolution").matches("\\d+x\\d+"));
    }

    @Test
    public void leavingEndsSessionAfterTimeoutAndReturningKeepsIt() throws Exception {
        server = startServer(null);
        ActivityController<MainActivity> activity = launch(new Intent(Intent.ACTION_MAIN));
        String sessionId = received("/session").get(0).getString("session_id");
        Preference preference = new Preference(app);
        preference.putLong(ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(), System.currentTimeMillis() - 120_000);
        preference.commit();

        activity.pause();
        runTasks(Duration.ofSeconds(30));
        activity.resume();
        runTasks(Duration.ofSeconds(61));
        assertEquals(1, received("/session").size());

        activity.pause();
        runTasks(Duration.ofSeconds(61));
        JSONObject end = received("/session").get(1);
        assertEquals("end_session", end.getString("name"));
        assertEquals(sessionId, end.getString("session_id"));
        assertTrue(end.getJSONObject("params").getLong("session_length") >= 120);
    }

    @Test
    public void newProcessEndsSessionLeftOpenBeforeStartingItsOwn() throws Exception {
        server = startServer(null);
        ActivityController<MainActivity> activity = launch(new Intent(Intent.ACTION_MAIN));
        String earlierSession = received("/session").get(0).getString("session_id");

        Preference preference = new Preference(app);
        TaskExecutor executor = new TaskExecutor();
        ClientManager clientManager = new ClientManager(SERVER);
        new SessionManager(executor, preference, clientManager, new EventHandler(clientManager, executor),
                new DeviceProfileProvider(preference), new UserPropertyProvider(preference),
                new IdentityProvider(preference))
                .onResume(activity.get(), activity.get().getIntent());
        runTasks(Duration.ofSeconds(2));

        List<JSONObject> sessions = received("/session");
        assertEquals("end_session", sessions.get(1).getString("name"));
        assertEquals(earlierSession, sessions.get(1).getString("session_id"));
        assertEquals("start_session", sessions.get(2).getString("name"));
        assertEquals("open", sessions.get(2).getJSONObject("params").getString("open_type"));
    }

    @Test
    public void remoteConfigBlocksSessionTracking() throws Exception {
        server = startServer(LINK);
        preference(ConstantTable.STRING_REMOTE_CONFIG_BLOCKED, "session");
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(server.getRequests().isEmpty());
    }

    @Test
    public void remoteConfigBlocksOneEventByName() throws Exception {
        server = startServer(null);
        preference(ConstantTable.STRING_REMOTE_CONFIG_BLOCKED, "start_session");
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(List.of("start_session"), names());
        assertTrue(received("/session").isEmpty());
    }

    @Test
    public void deepLinksWhileSessionRunsAreSentOncePerAbxTid() throws Exception {
        server = startServer(null);
        ActivityController<MainActivity> activity = launch(new Intent(Intent.ACTION_MAIN));
        for (String link : new String[] {"billion://open?abx_tid=t1&abx_tracker_id=k1",
                "billion://open?abx_tid=t1&abx_tracker_id=k1", "billion://open?abx_tid=t2", "billion://open?x=1"}) {
            activity.pause();
            activity = launch(link(link));
        }
        List<JSONObject> deepLinks = received("/deepLink");
        assertEquals(2, deepLinks.size());
        JSONObject params = deepLinks.get(0).getJSONObject("params");
        assertEquals("deeplink_open", deepLinks.get(0).getString("name"));
        assertEquals("billion://open?abx_tid=t1&abx_tracker_id=k1", params.getString("deeplink"));
        assertEquals("t1", params.getString("abx_tid"));
        assertEquals("k1", params.getString("abx_tracker_id"));
        assertEquals("t2", deepLinks.get(1).getJSONObject("params").getString("abx_tid"));
        assertEquals("t2", new Preference(app).getString(ConstantTable.STRING_LAST_ABX_TID.getKey(), null));
        assertTrue(ShadowLog.getLogsForTag("SessionManager").stream()
                .anyMatch(log -> log.msg.startsWith("deepLink - Invalid DeepLink")));
    }

    @Test
    public void firstOpenFetchesDeferredDeepLinkAndOpensItInTheApp() throws Exception {
        server = startServer(LINK);
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(received("/session").get(0).getString("id"),
                received("/deferredDeepLink").get(0).getString("parent_id"));
        Preference preference = new Preference(app);
        assertEquals(LINK, preference.getString(ConstantTable.STRING_LAST_DEFERRED_DEEP_LINK.getKey(), null));
        assertEquals(0, preference.getInt(ConstantTable.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(), -1));
        assertTrue(preference.getLong(ConstantTable.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(), 0) > 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LINK, started.getDataString());
    }

    @Test
    public void deferredDeepLinkGoesToListenerOnlyWhenLaunchIsBlocked() throws Exception {
        server = startServer(LINK);
        List<AdbrixDeepLink> got = new ArrayList<>();
        AdbrixProperties.setDeferredDeepLinkListener((Context context, AdbrixDeepLink deepLink) -> got.add(deepLink));
        AdbrixProperties.setDeferredDeepLinkLaunchBlocked(true);
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(ABDeepLinkResult.SUCCESS, got.get(0).getResult());
        assertEquals(LINK, got.get(0).getDeepLink());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void listenerWithoutBlockLetsTheSdkOpenTheLink() throws Exception {
        server = startServer(LINK);
        List<AdbrixDeepLink> got = new ArrayList<>();
        AdbrixProperties.setDeferredDeepLinkListener((Context context, AdbrixDeepLink deepLink) -> got.add(deepLink));
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(got.isEmpty());
        assertEquals(LINK, shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void failedFetchOpensNothing() throws Exception {
        server = startServer(null);
        launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(1, received("/deferredDeepLink").size());
        assertTrue(ShadowLog.getLogsForTag("SessionManager").stream()
                .anyMatch(log -> log.msg.startsWith("deferredDeepLink - Fetch Failed")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laterLaunchAsksForNoDeferredDeepLink() throws Exception {
        server = startServer(LINK);
        preference(ConstantTable.STRING_LAST_FIRST_OPEN_ID, "earlier");
        launch(link("billion://open?abx_tid=t1"));
        assertTrue(received("/deferredDeepLink").isEmpty());
        assertEquals("deeplink_open", received("/session").get(0).getJSONObject("params").getString("open_type"));
    }
}
