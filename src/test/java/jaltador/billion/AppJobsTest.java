/*
 * Runs the app's start under Robolectric against a local HTTP event server on port 18765, and
 * checks what the SDK sends and stores. Each test starts a server, drives MainActivity through
 * launch, pause and resume, and moves time on with runTasks. Requests are read back in arrival
 * order, and stored state through fresh Preference objects over the same files.
 */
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
    /**
     * This is the port startServer binds, so the SDK's ClientManager reaches each test's server.
     */
    public static final String SERVER = "http://127.0.0.1:18765";
    static final String LINK = "billion://promo?abx_tid=d1";
    private final Application app = RuntimeEnvironment.getApplication();
    private EventServer server;

    /**
     * Frees the port for the next test's server and resets the static listener and launch-blocked
     * flag that some tests set.
     */
    @After
    public void tearDown() {
        server.stop();
        AdbrixProperties.setDeferredDeepLinkListener(null);
        AdbrixProperties.setDeferredDeepLinkLaunchBlocked(false);
    }

    /**
     * With a null deepLink, /deferredDeepLink is answered with result code 1 and no link.
     */
    public static EventServer startServer(String deepLink) throws Exception {
        EventServer server = new EventServer(18765, deepLink);
        server.start();
        return server;
    }

    /**
     * Advances the main looper by duration, firing delayed posts due within it. It then runs what
     * is ready on every other looper once.
     */
    public static void runTasks(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** The SDK's session tracking as a new process over the same stored preferences builds it. */
    public static SessionManager newProcess(Application app) {
        Preference preference = new Preference(app);
        TaskExecutor executor = new TaskExecutor();
        ClientManager clientManager = new ClientManager(SERVER);
        return new SessionManager(executor, preference, clientManager, new EventHandler(clientManager, executor),
                new DeviceProfileProvider(preference), new UserPropertyProvider(preference),
                new IdentityProvider(preference));
    }

    private ActivityController<MainActivity> launch(String link) {
        // setup drives create, start and resume, and two seconds then let the SDK's tasks and
        // requests finish.
        Intent intent = link == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        runTasks(Duration.ofSeconds(2));
        return activity;
    }

    private void store(ConstantTable key, String value) {
        // Commits before launch so that the SDK's own Preference reads the value.
        Preference preference = new Preference(app);
        preference.putString(key.getKey(), value);
        preference.commit();
    }

    /** Each request received, as "path name". */
    private List<String> sent() throws Exception {
        List<String> sent = new ArrayList<>();
        for (EventServer.Request request : server.getRequests()) {
            // Pairs each path with the body's name, for example /session start_session.
            sent.add(request.path() + " " + new JSONObject(request.body()).getString("name"));
        }
        return sent;
    }

    private JSONObject body(int request) throws Exception {
        return new JSONObject(server.getRequests().get(request).body());
    }

    private boolean logged(String start) {
        return ShadowLog.getLogsForTag("SessionManager").stream().anyMatch(log -> log.msg.startsWith(start));
    }

    @Test
    public void firstLaunchStartsSessionWithFirstOpen() throws Exception {
        server = startServer(null);
        launch(null);
        // On the first launch ever, request 0 is start_session with first_open, carrying the
        // stored session id and a WxH resolution.
        assertEquals("/session start_session", sent().get(0));
        assertEquals("first_open", body(0).getJSONObject("params").getString("open_type"));
        assertEquals(new Preference(app).getString(ConstantTable.STRING_LAST_START_SESSION_ID.getKey(), null),
                body(0).getString("session_id"));
        assertTrue(body(0).getJSONObject("device").getString("resolution").matches("\\d+x\\d+"));
    }

    @Test
    public void leavingEndsSessionAfterTimeoutAndReturningKeepsIt() throws Exception {
        server = startServer(null);
        ActivityController<MainActivity> activity = launch(null);
        Preference preference = new Preference(app);
        // Moving the stored start back 120 s makes the ended session at least 120 s long without
        // waiting.
        preference.putLong(ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(), System.currentTimeMillis() - 120_000);
        preference.commit();
        // Absences of 30 s and 10 s leave only start_session and the fetch, so the count stays at
        // 2.
        activity.pause();
        runTasks(Duration.ofSeconds(30));
        activity.resume();
        runTasks(Duration.ofSeconds(25));
        activity.pause();
        runTasks(Duration.ofSeconds(10));
        assertEquals(2, sent().size());
        activity.resume();
        // Sixty-one seconds in the foreground sends nothing, while a 61 s absence then sends
        // end_session with the first session's id.
        runTasks(Duration.ofSeconds(61));
        assertEquals(2, sent().size());

        activity.pause();
        runTasks(Duration.ofSeconds(61));
        assertEquals("/session end_session", sent().get(2));
        assertEquals(body(0).getString("session_id"), body(2).getString("session_id"));
        assertTrue(body(2).getJSONObject("params").getLong("session_length") >= 120);
    }

    @Test
    public void newProcessEndsSessionLeftOpenBeforeStartingItsOwn() throws Exception {
        server = startServer(null);
        MainActivity activity = launch(null).get();
        // After the first process leaves its session open, a second SessionManager over the same
        // preferences resumes it, then resumes it again by a deep link.
        SessionManager sessionManager = newProcess(app);
        sessionManager.onResume(activity, activity.getIntent());
        sessionManager.onResume(null, new Intent(Intent.ACTION_VIEW, Uri.parse("billion://open?abx_tid=n1")));
        runTasks(Duration.ofSeconds(2));
        // The expected requests are end_session for the old id, then start_session with open
        // rather than first_open, then the deep link.
        assertEquals(List.of("/session end_session", "/session start_session", "/deepLink deeplink_open"),
                sent().subList(2, 5));
        assertEquals(body(0).getString("session_id"), body(2).getString("session_id"));
        assertEquals("open", body(3).getJSONObject("params").getString("open_type"));
    }

    @Test
    public void remoteConfigBlocksSessionTracking() throws Exception {
        server = startServer(LINK);
        // Blocking session stops every request, even the deferred deep link fetch that LINK would
        // answer.
        store(ConstantTable.STRING_REMOTE_CONFIG_BLOCKED, "session");
        launch(null);
        assertEquals(List.of(), sent());
    }

    @Test
    public void remoteConfigBlocksOneEventByName() throws Exception {
        server = startServer(null);
        // Blocking start_session by name drops only the session request, and the fetch still names
        // start_session.
        store(ConstantTable.STRING_REMOTE_CONFIG_BLOCKED, "start_session");
        launch(null);
        assertEquals(List.of("/deferredDeepLink start_session"), sent());
    }

    @Test
    public void deepLinksWhileSessionRunsAreSentOncePerAbxTid() throws Exception {
        server = startServer(null);
        ActivityController<MainActivity> activity = launch(null);
        String t1 = "billion://open?abx_tid=t1&abx_tracker_id=k#1";
        // The activity relaunches by t1, t1 again, t2, then a link without abx_tid.
        for (String link : new String[] {t1, t1, "billion://open?abx_tid=t2", "billion://open?x=1"}) {
            activity.pause();
            activity = launch(link);
        }
        // Only two deepLink requests follow, because the repeated t1 is skipped and the tid-less
        // link is logged as invalid.
        assertEquals(List.of("/deepLink deeplink_open", "/deepLink deeplink_open"), sent().subList(2, sent().size()));
        JSONObject params = body(2).getJSONObject("params");
        // The reported link carries '#' as %23, while abx_tracker_id reads k#1.
        assertEquals("billion://open?abx_tid=t1&abx_tracker_id=k%231", params.getString("deeplink"));
        assertEquals("t1", params.getString("abx_tid"));
        assertEquals("k#1", params.getString("abx_tracker_id"));
        assertEquals("t2", body(3).getJSONObject("params").getString("abx_tid"));
        assertEquals("t2", new Preference(app).getString(ConstantTable.STRING_LAST_ABX_TID.getKey(), null));
        assertTrue(logged("deepLink - Invalid DeepLink"));
    }

    @Test
    public void firstOpenFetchesDeferredDeepLinkAndOpensItInTheApp() throws Exception {
        server = startServer(LINK);
        List<AdbrixDeepLink> got = new ArrayList<>();
        // Launching is not blocked, so the fetched link must open an activity and not reach the
        // listener.
        AdbrixProperties.setDeferredDeepLinkListener((Context context, AdbrixDeepLink deepLink) -> got.add(deepLink));
        launch(null);
        assertEquals("/deferredDeepLink start_session", sent().get(1));
        // The fetch, request 1, names start_session's id as its parent_id.
        assertEquals(body(0).getString("id"), body(1).getString("parent_id"));
        Preference preference = new Preference(app);
        assertEquals(LINK, preference.getString(ConstantTable.STRING_LAST_DEFERRED_DEEP_LINK.getKey(), null));
        // The result is read as a raw int with a default of -1 to prove that 0 was stored.
        assertEquals(0, app.getSharedPreferences("adbrix", Context.MODE_PRIVATE)
                .getInt(ConstantTable.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(), -1));
        assertTrue(preference.getLong(ConstantTable.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(), 0) > 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(LINK, started.getDataString());
        assertEquals(List.of(), got);
    }

    @Test
    public void deferredDeepLinkGoesToListenerWhenLaunchIsBlocked() throws Exception {
        server = startServer(LINK);
        List<AdbrixDeepLink> got = new ArrayList<>();
        AdbrixProperties.setDeferredDeepLinkListener((Context context, AdbrixDeepLink deepLink) -> got.add(deepLink));
        // With launching blocked, the listener gets SUCCESS and LINK, and no activity starts.
        AdbrixProperties.setDeferredDeepLinkLaunchBlocked(true);
        launch(null);
        assertEquals(ABDeepLinkResult.SUCCESS, got.get(0).getResult());
        assertEquals(LINK, got.get(0).getDeepLink());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void failedFetchOpensNothing() throws Exception {
        // The server answers result code 1, so the fetch is made, logged as failed and opens
        // nothing.
        server = startServer(null);
        launch(null);
        assertEquals("/deferredDeepLink start_session", sent().get(1));
        assertTrue(logged("deferredDeepLink - Fetch Failed"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void laterLaunchByDeepLinkAsksForNoDeferredDeepLink() throws Exception {
        server = startServer(LINK);
        // A stored first-open id makes this a later launch, so only start_session is sent, with
        // deeplink_open.
        store(ConstantTable.STRING_LAST_FIRST_OPEN_ID, "earlier");
        launch("billion://open?abx_tid=t1");
        assertEquals(List.of("/session start_session"), sent());
        assertEquals("deeplink_open", body(0).getJSONObject("params").getString("open_type"));
    }
}
