/*
 * Tracks app sessions from activity resume and pause calls, and turns them into start_session,
 * end_session, deep link and deferred deep link events for the EventHandler. The first resume of a
 * session ends any earlier session that was never closed, then starts a new one. Later resumes
 * only refresh the last resume time and report Adbrix deep links. Each pause schedules a timeout
 * that ends the session if the app is still in the background. Session state lives both in the
 * isSessionStarted flag and in timestamps and ids kept in Preference, which is how a session left
 * open by an earlier run is found again.
 */
package com.igaworks.adbrix.internal.session;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.igaworks.adbrix.Adbrix;
import com.igaworks.adbrix.AdbrixDeepLink;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.constants.ABDeepLinkResult;
import com.igaworks.adbrix.internal.callback.ResponseCallback;
import com.igaworks.adbrix.internal.client.ClientManager;
import com.igaworks.adbrix.internal.common.BaseManager;
import com.igaworks.adbrix.internal.event.BaseEvent;
import com.igaworks.adbrix.internal.event.DeferredDeepLinkEvent;
import com.igaworks.adbrix.internal.event.Event;
import com.igaworks.adbrix.internal.event.SessionEndEvent;
import com.igaworks.adbrix.internal.event.SessionStartEvent;
import com.igaworks.adbrix.internal.network.DeferredDeepLinkResponse;
import com.igaworks.adbrix.internal.network.HttpResponse;
import com.igaworks.adbrix.internal.params.DeepLinkParams;
import com.igaworks.adbrix.internal.params.SessionEndParams;
import com.igaworks.adbrix.internal.params.SessionOpenParams;
import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.task.DelayedTask;
import com.igaworks.adbrix.internal.task.TaskExecutor;
import com.igaworks.adbrix.internal.tracking.EventHandler;
import com.igaworks.adbrix.internal.tracking.EventMessage;
import com.igaworks.adbrix.internal.util.Clock;
import com.igaworks.adbrix.internal.util.DeepLinkUtil;
import com.igaworks.adbrix.internal.util.DeviceUtil;
import com.igaworks.adbrix.internal.util.NumberUtil;
import com.igaworks.adbrix.internal.util.ObjectUtil;
import com.igaworks.adbrix.internal.util.StringFormatUtil;
import com.igaworks.adbrix.internal.util.TimeUtil;

import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Needs onResume to run before onPause for a session to exist: onPause returns early until a
 * session has started. The timeout and the deferred deep link run later on the TaskExecutor, so
 * they read isSessionStarted and applicationContext after the call that scheduled them has
 * returned.
 */
public class SessionManager extends BaseManager {
    /**
     * How long the app must stay paused before the session ends. It feeds the delay scheduled in
     * onPause and the threshold printed in the "Session Continued" log.
     */
    public static final int SESSION_TIMEOUT = 60; // seconds.
    public static final long SESSION_TIMEOUT_MILLI_SECONDS = TimeUtil.secondsToMillis(SESSION_TIMEOUT);
    /**
     * Delay before the deferred deep link request is sent after a first_open session starts.
     */
    public static final long REQUEST_DEFERRED_DEEP_LINK_DELAY = TimeUtil.secondsToMillis(1);
    private static final String TAG = "SessionManager";
    private final TaskExecutor executor;
    private final Preference preference;
    private final ClientManager clientManager;
    private final EventHandler eventHandler;
    private final DeviceProfileProvider deviceProfileProvider;
    private final UserPropertyProvider userPropertyProvider;
    private final IdentityProvider identityProvider;
    private final Logger logger;
    /**
     * True from the first resume until onSessionTimeout ends the session. It picks which branch
     * onResume takes.
     */
    private boolean isSessionStarted;
    /**
     * Taken from the most recent non-null activity in onResume. The deferred deep link callback
     * uses it to query the PackageManager, to start the activity and to pass to the listener.
     */
    private Context applicationContext;
    /**
     * The timeout of the latest pause. It is kept so the next pause can cancel it before
     * scheduling its own.
     */
    private DelayedTask sessionTimeoutTask;

    /**
     * The logger comes from the Adbrix singleton, so Adbrix.getInstance() must already return an
     * instance when this is built.
     */
    public SessionManager(
            TaskExecutor executor,
            Preference preference,
            ClientManager clientManager,
            EventHandler eventHandler,
            DeviceProfileProvider deviceProfileProvider,
            UserPropertyProvider userPropertyProvider,
            IdentityProvider identityProvider) {
        super(preference);
        this.executor = executor;
        this.preference = preference;
        this.clientManager = clientManager;
        this.eventHandler = eventHandler;
        this.deviceProfileProvider = deviceProfileProvider;
        this.userPropertyProvider = userPropertyProvider;
        this.identityProvider = identityProvider;
        this.logger = Adbrix.getInstance().getLogger();
    }

    /**
     * True when the last stored resume is newer than the last stored session end. This means a
     * session was resumed and never closed by endSession, for example because the process ended
     * before the timeout fired. A missing key counts as 0, so a resume time with no end time reads
     * as unfinalized.
     */
    private boolean hasUnfinalizedSession() {
        long lastOnResumeTime =
                preference.getLong(
                        ConstantTable.LONG_LAST_ON_RESUME_TIME.getKey(), 0L);
        long lastSessionEndTime =
                preference.getLong(
                        ConstantTable.LONG_LAST_SESSION_END_TIME.getKey(), 0L);
        // Example: last resume 5000 and last end 3000 gives true. Last end 6000 gives false.
        return lastOnResumeTime > lastSessionEndTime;
    }

    /**
     * Called on every activity resume. While a session is running it refreshes the last resume
     * time and handles a deep link. Otherwise it closes any stale session and starts a new one.
     */
    public void onResume(Activity activity, Intent intent) {
        if (ObjectUtil.isNotNull(activity)) {
            applicationContext = activity.getApplicationContext();
        }

        // The handler is switched active only when the session type is not blocked. onPause always
        // switches it back off.
        if (ObjectUtil.isFalse(
                isBlocked("session"))) {
            eventHandler.setActive(true);
        }
        // The resolution is read from the activity and committed on every resume, before either
        // branch runs.
        preference.putString(
                ConstantTable.STRING_DEVICE_RESOLUTION.getKey(),
                DeviceUtil.getResolution(activity));
        preference.commit();

        // One timestamp is used for this call's resume time, session start and deep link event
        // times.
        Date currentTime = new Date(System.currentTimeMillis());

        if (isSessionStarted) {
            logger.v(TAG, "session is already started");

            // Session continues: log the inactive time and refresh the last resume time.
            long lastOnResumeTime =
                    preference.getLong(
                            ConstantTable.LONG_LAST_ON_RESUME_TIME.getKey(), 0L);
            // Used only for the log below. Example: last resume 5000 ms and now 95000 ms gives
            // (95000 - 5000) / 1000 = 90 seconds.
            int inActiveSec = (int) NumberUtil.divide(currentTime.getTime() - lastOnResumeTime, 1000.0);
            logger.d(
                    TAG,
                    StringFormatUtil.format(
                            "session - Session Continued : inActiveSec=%d, thresholdSec=%d",
                            inActiveSec,
                            SESSION_TIMEOUT));
            preference.putLong(
                    ConstantTable.LONG_LAST_ON_RESUME_TIME.getKey(),
                    currentTime.getTime());

            // Send deepLink event.
            Intent deepLinkIntent = null;
            boolean isDeepLink = false;
            // The activity's own intent is tried first. The intent passed in is used only when the
            // activity's intent is missing or is not an Adbrix deep link.
            if (ObjectUtil.isNotNull(activity) && ObjectUtil.isNotNull(activity.getIntent()) && DeepLinkUtil.isAdbrixDeepLink(activity.getIntent())) {
                deepLinkIntent = activity.getIntent();
                isDeepLink = true;
            } else if (ObjectUtil.isNotNull(intent) && DeepLinkUtil.isAdbrixDeepLink(intent)) {
                deepLinkIntent = intent;
                isDeepLink = true;
            }
            if (isDeepLink) {
                Uri deepLinkUri = DeepLinkUtil.getDeepLinkUri(deepLinkIntent, true);
                // With no URI, onResume ends here: no deep link event is sent and the stored tid
                // is left unchanged.
                if (deepLinkUri == null) {
                    logger.d(TAG, "deep link uri is null");
                    return;
                }
                logger.i(TAG, StringFormatUtil.format("deepLink - Received : %s", deepLinkUri));
                String abx_tid = null;
                String abx_tracker_id = null;

                if (deepLinkUri.toString().contains("#")) {
                    String deepLinkString = deepLinkUri.toString();
                    // Every '#' is escaped as %23 before parsing, so a '#' in a value stays in it and
                    // a query written after a '#' is still read. The escaped string is also what is
                    // compared and sent as the deep link.
                    deepLinkString = deepLinkString.replaceAll("\\#", "%23");
                    deepLinkUri = Uri.parse(deepLinkString);
                }
                String deepLink = deepLinkUri.toString();

                // Either value is null when the parameter is absent. A null abx_tid is still
                // passed to the duplicate check and stored below.
                abx_tid = deepLinkUri.getQueryParameter("abx_tid");
                abx_tracker_id = deepLinkUri.getQueryParameter("abx_tracker_id");
                boolean is_applink = false;
                // Boolean.parseBoolean gives true only for "true" in any letter case. Any other
                // value, or no parameter at all, leaves is_applink false.
                String is_used_abx_applink = deepLinkUri.getQueryParameter("is_used_abx_applink");
                if (ObjectUtil.isNotNull(is_used_abx_applink)) {
                    is_applink = Boolean.parseBoolean(is_used_abx_applink);
                }
                // The tid of the last deep link that was accepted. It lets
                // DeepLinkUtil.isAlreadyHandled skip the same link when a later resume sees it
                // again.
                String last_abx_tid = preference.getString(ConstantTable.STRING_LAST_ABX_TID.getKey(), null);

                // Only a link not yet handled creates an event. A repeat ends the method without
                // any preference or dispatch change.
                if (!DeepLinkUtil.isAlreadyHandled(deepLink, abx_tid, is_applink, last_abx_tid)) {
                    logger.i(TAG, "deepLink - Queued : will be handled at session start");

                    // Make event data.
                    DeepLinkParams deepLinkOpenParams =
                            new DeepLinkParams(
                                    preference, deepLink, abx_tid, abx_tracker_id);
                    EventMessage deepLinkOpenEventMessage =
                            new EventMessage(
                                    "deeplink_open",
                                    deepLinkOpenParams.getParams(),
                                    preference);
                    Event deepLinkOpenEvent =
                            new Event(
                                    "deepLink",
                                    deepLinkOpenEventMessage,
                                    preference,
                                    deviceProfileProvider,
                                    userPropertyProvider,
                                    identityProvider);
                    // Event time and log time are both this resume's time, so the deep link event
                    // is dated to when the link arrived.
                    deepLinkOpenEvent.setEventTime(currentTime);
                    // Update state.
                    preference.putString(
                            ConstantTable.STRING_LAST_ABX_TID.getKey(),
                            abx_tid);
                    preference.putString(
                            ConstantTable.STRING_LAST_DEEPLINK_ID.getKey(),
                            deepLinkOpenEvent.getId());
                    preference.putString(
                            ConstantTable.STRING_LAST_OPEN_ID.getKey(),
                            deepLinkOpenEvent.getId());
                    // The tid and both ids are committed before dispatch. If dispatch fails, the
                    // link still counts as handled on the next resume. Both the deep link id and
                    // the open id point at this event.
                    preference.commit();
                    // Deliver event.
                    deepLinkOpenEvent.setLogTime(currentTime);
                    eventHandler.dispatch(
                            deepLinkOpenEvent,
                            deepLinkOpenEvent.getId(),
                            currentTime,
                            true);
                }
            } else {
                // Logged whenever neither intent is an Adbrix deep link, including when both are
                // null.
                logger.w(TAG, "deepLink - Invalid DeepLink : not an adbrix deep link");
            }
        } else {
            // A stale session, one resumed but never ended, is ended here first so its end_session
            // goes out before the new start_session.
            if (hasUnfinalizedSession()) {
                logger.v(
                        TAG,
                        "endSession is requested because there has been a history of sessions previously started without session finalization.");
                // The end event is dated at this resume, not at the unknown moment the old session
                // really stopped. False is passed as updateSessionEndTime, unlike the timeout
                // path.
                endSession(currentTime, false);
            }
            // Written after hasUnfinalizedSession has read the old value, so the check compares
            // the earlier run's resume time with its end time.
            preference.putLong(
                    ConstantTable.LONG_LAST_ON_RESUME_TIME.getKey(),
                    currentTime.getTime());
            startSession(currentTime, activity, intent);
            // Set even when startSession returned early because the session type is blocked. Later
            // resumes then take the "continued" branch.
            isSessionStarted = true;
        }
    }

    public boolean isSessionStarted() {
        return isSessionStarted;
    }

    /**
     * Records the pause time and, when a session is running, arms a timeout that may end it.
     */
    public void onPause(Activity activity) {
        // Turned off before the session check, so events go inactive on every pause even when no
        // session exists.
        eventHandler.setActive(false);
        // Final because the timeout task captures it. It becomes the end_session event time if
        // that task ends the session.
        final Date pausedAt = new Date(System.currentTimeMillis());
        preference.putLong(
                ConstantTable.LONG_LAST_ON_PAUSE_TIME.getKey(),
                pausedAt.getTime());
        if (ObjectUtil.isFalse(isSessionStarted)) {
            logger.v(TAG, "There is no history of sessions being started.");
            return;
        }
        // Each pause builds a new task carrying its own pause time.
        DelayedTask delayedTask = new DelayedTask(new Runnable() {
            @Override
            public void run() {
                onSessionTimeout(pausedAt);
            }
        });
        // Cancelling the previous task first means only the latest pause's task is left to fire.
        // Without this, an older timeout could end the session using an earlier pause time.
        executor.cancel(sessionTimeoutTask);
        sessionTimeoutTask = delayedTask;
        executor.schedule(delayedTask, SESSION_TIMEOUT_MILLI_SECONDS);
    }

    /**
     * Runs on the executor once the session timeout has passed since a pause. It ends the session
     * only when all three checks below pass. If it returns early, isSessionStarted stays true.
     */
    public void onSessionTimeout(Date timestamp) {
        // Each pause cancels the task of the pause before it. A task that fires after the app
        // came back is stopped by this foreground check.
        if (Adbrix.getInstance().isInForeground()) {
            logger.v(
                    TAG,
                    "onActivityPaused() is called and a certain amount of time has passed, but it is still in the foreground.");
            return;
        }

        // A missing start time reads as 0. The difference from now is then large, and this check
        // does not stop the end.
        long sessionTimestamp =
                preference.getLong(
                        ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(), 0L);
        long currentTimestamp =
                System.currentTimeMillis();
        // Example: a session started at 10000 ms with the timeout running at 65000 ms gives 55000
        // ms, which is within one minute, so the session is kept. At 75000 ms the difference is
        // 65000 ms and the session goes on to end.
        if (currentTimestamp - sessionTimestamp <= TimeUtil.minutesToMillis(1)) {
            logger.v(
                    TAG,
                    "Less than 60 seconds have passed since the session started.");
            return;
        }

        // Send end session event when pause have occurred.
        if (ObjectUtil.isFalse(isSessionStarted)) {
            logger.v(TAG, "There is no history of sessions being started.");
            return;
        }

        // Passes true as updateSessionEndTime, unlike the stale-session path in onResume, so
        // dispatch receives a different flag for a normal end.
        endSession(timestamp, true);
        // Cleared after endSession, so the next onResume starts a fresh session.
        isSessionStarted = false;
    }

    /**
     * Format is "<current millis>:<random UUID>". The time prefix keeps ids in creation order, and
     * the UUID separates ids made in the same millisecond.
     */
    private String generateSessionId() {
        return System.currentTimeMillis() + ":" + UUID.randomUUID().toString();
    }

    /**
     * Builds and dispatches start_session. For a first open it also schedules the deferred deep
     * link request. When the session type is blocked nothing is written or sent.
     */
    private void startSession(Date timestamp, Activity activity, Intent intent) {
        if (isBlocked(
                "session")) {
            return;
        }
        // Create start session event.

        SessionOpenParams sessionOpenParams =
                new SessionOpenParams(preference, activity, intent);
        EventMessage eventMessage =
                new EventMessage(
                        "start_session",
                        sessionOpenParams.getParams(),
                        preference);
        // The new session id is stored before the SessionStartEvent is built from the same
        // preference. endSession later copies it into the end session id, pairing the end with
        // this start.
        preference.putString(
                ConstantTable.STRING_LAST_START_SESSION_ID.getKey(),
                generateSessionId());
        SessionStartEvent sessionOpenEvent =
                new SessionStartEvent(
                        "session",
                        eventMessage,
                        preference,
                        deviceProfileProvider,
                        userPropertyProvider,
                        identityProvider);

        logger.i(
                TAG,
                StringFormatUtil.format(
                        "session - Start : open_type=%s", sessionOpenParams.getOpenType()));
        // Update state.
        sessionOpenEvent.setEventTime(timestamp);
        // The open type comes from SessionOpenParams, built from the activity and intent. Only
        // first_open and deeplink_open write open ids. Any other type keeps the ids already
        // stored.
        if ("first_open".equals(sessionOpenParams.getOpenType())) {
            // First open.
            preference.putString(
                    ConstantTable.STRING_LAST_FIRST_OPEN_ID.getKey(),
                    sessionOpenEvent.getId());
            preference.putString(
                    ConstantTable.STRING_LAST_OPEN_ID.getKey(),
                    sessionOpenEvent.getId());
            preference.commit();
            sessionOpenEvent.setLogTime(timestamp);
            // Send deferred deep link request with delay.
            final DeferredDeepLinkEvent deferredDeepLinkRequest =
                    new DeferredDeepLinkEvent(
                            "deferredDeepLink",
                            eventMessage,
                            preference,
                            deviceProfileProvider,
                            userPropertyProvider,
                            identityProvider);
            // The parent id links the deferred deep link request to this session's start event. It
            // reuses the start_session message and timestamps.
            deferredDeepLinkRequest.setParentId(sessionOpenEvent.getId());
            deferredDeepLinkRequest.setEventTime(timestamp);
            deferredDeepLinkRequest.setLogTime(timestamp);
            // The request is sent from a delayed executor task, and its response is handled in the
            // callback inside. It is scheduled before the remote-config check further down, so it
            // is still sent when start_session itself is blocked.
            DelayedTask requestDeferredDeepLinkTask =
                    new DelayedTask(
                            new Runnable() {
                                @Override
                                public void run() {
                                    clientManager
                                            .getClient(executor)
                                            .send(
                                                    deferredDeepLinkRequest,
                                                    new ResponseCallback() {
                                                        @Override
                                                        public void onResponse(BaseEvent deferredDeepLinkRequest, HttpResponse httpResponse) {
                                                            logger.v(TAG, "send get deferred deep link request");
                                                            // Wraps the raw HTTP fields so success, the deep
                                                            // link and the result code can be read in one place.
                                                            DeferredDeepLinkResponse response =
                                                                    new DeferredDeepLinkResponse(
                                                                            httpResponse.getStatusCode(),
                                                                            httpResponse.getMessage(),
                                                                            httpResponse.getBody(),
                                                                            httpResponse.getError());
                                                            // On success the link, the result code and the time
                                                            // of receipt are committed before anything is
                                                            // opened, so they are kept even if opening fails.
                                                            if (response.isSuccess()) {
                                                                preference.putString(
                                                                        ConstantTable.STRING_LAST_DEFERRED_DEEP_LINK.getKey(),
                                                                        response.getDeepLink());
                                                                preference.putInt(
                                                                        ConstantTable.INT_LAST_DEFERRED_DEEP_LINK_RESULT.getKey(),
                                                                        response.getResultCode());
                                                                preference.putLong(
                                                                        ConstantTable.LONG_LAST_DEFERRED_DEEP_LINK_REGISTERED_TIMESTAMP.getKey(),
                                                                        Clock.currentTimeMillis());
                                                                preference.commit();

                                                                String deepLink = response.getDeepLink();
                                                                Adbrix.getInstance()
                                                                        .getLogger()
                                                                        .i(
                                                                                TAG,
                                                                                StringFormatUtil.format(
                                                                                        "deferredDeepLink - Fetch Succeeded : deepLink=%s, result=%s",
                                                                                        deepLink,
                                                                                        response.getResultName()));
                                                                // A listener with launch blocking turned on gets the
                                                                // link and the app opens nothing itself. In every
                                                                // other case, including a listener with blocking
                                                                // off, the link is opened directly below.
                                                                if (ObjectUtil.isNotNull(
                                                                        AdbrixProperties.getDeferredDeepLinkListener())
                                                                        && AdbrixProperties.isDeferredDeepLinkLaunchBlocked()) {
                                                                    Adbrix.getInstance()
                                                                            .getLogger()
                                                                            .i(
                                                                                    TAG,
                                                                                    StringFormatUtil.format(
                                                                                            "deferredDeepLink - Pass DeepLink to Listener : %s",
                                                                                            deepLink));
                                                                    AdbrixDeepLink adbrixDeepLink =
                                                                            new AdbrixDeepLink(
                                                                                    ABDeepLinkResult.get(response.getResultCode()),
                                                                                    deepLink);
                                                                    AdbrixProperties.getDeferredDeepLinkListener()
                                                                            .onDeferredDeepLinkReceived(
                                                                                    applicationContext,
                                                                                    adbrixDeepLink);
                                                                } else {
                                                                    // NEW_TASK is required because the activity is
                                                                    // started from the application context rather than
                                                                    // from an activity.
                                                                    Intent linkIntent = new Intent(Intent.ACTION_VIEW);
                                                                    linkIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                                            | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                            | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                                                    Uri uri = Uri.parse(deepLink);
                                                                    linkIntent.setData(uri);
                                                                    List<ResolveInfo> queryIntentActivities;
                                                                    // From API 33 (TIRAMISU) the ResolveInfoFlags
                                                                    // overload is used. Older versions use the int-flags
                                                                    // overload. Both pass no flags.
                                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                                                        queryIntentActivities =
                                                                                applicationContext
                                                                                        .getPackageManager()
                                                                                        .queryIntentActivities(
                                                                                                linkIntent, PackageManager.ResolveInfoFlags.of(0));
                                                                    } else {
                                                                        queryIntentActivities =
                                                                                applicationContext
                                                                                        .getPackageManager()
                                                                                        .queryIntentActivities(
                                                                                                linkIntent, 0);
                                                                    }
                                                                    // The returned list can include other apps that
                                                                    // handle the same URI.
                                                                    if (!queryIntentActivities.isEmpty()) {
                                                                        for (ResolveInfo info : queryIntentActivities) {
                                                                            String current_package_name = preference.getString(ConstantTable.STRING_PACKAGE_NAME.getKey(), null);
                                                                            // Only an activity in the package name stored in
                                                                            // preference is used. Entries from other packages
                                                                            // are skipped. If none match, the loop ends and
                                                                            // nothing opens.
                                                                            if (!info.activityInfo.packageName.equals(current_package_name)) continue;
                                                                            Adbrix.getInstance()
                                                                                    .getLogger()
                                                                                    .v(TAG, "Setting deep link intent package to " + info.activityInfo.packageName);
                                                                            Adbrix.getInstance()
                                                                                    .getLogger()
                                                                                    .i(
                                                                                            TAG,
                                                                                            StringFormatUtil.format(
                                                                                                    "deferredDeepLink - Open DeepLink : %s",
                                                                                                    deepLink));
                                                                            // Both the package and the exact component are set,
                                                                            // so the intent resolves only to the matched
                                                                            // activity.
                                                                            linkIntent.setPackage(info.activityInfo.packageName);
                                                                            linkIntent.setComponent(
                                                                                    new ComponentName(
                                                                                            info.activityInfo.applicationInfo.packageName,
                                                                                            info.activityInfo.name));
                                                                            linkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                                            applicationContext.startActivity(linkIntent);
                                                                            // Stops at the first matching activity, so at most
                                                                            // one is started.
                                                                            return;
                                                                        }
                                                                    } else {
                                                                        Adbrix.getInstance()
                                                                                .getLogger()
                                                                                .v(TAG, "There is no resolve info matching this deep link.");
                                                                    }
                                                                }
                                                            } else {
                                                                // Logs the HTTP status and the result code. Nothing
                                                                // is stored, and the request is not retried here.
                                                                logger.i(
                                                                        TAG,
                                                                        StringFormatUtil.format(
                                                                                "deferredDeepLink - Fetch Failed : %d %d",
                                                                                httpResponse.getStatusCode(),
                                                                                httpResponse.getResultCode()));
                                                            }
                                                        }
                                                    });
                                }
                            });
            // Schedule task.
            executor.schedule(requestDeferredDeepLinkTask, REQUEST_DEFERRED_DEEP_LINK_DELAY);
        } else if ("deeplink_open".equals(sessionOpenParams.getOpenType())) {
            // Both ids point at this session event. They are written here but committed only by
            // the commit below, after the remote-config check.
            preference.putString(
                    ConstantTable.STRING_LAST_DEEPLINK_ID.getKey(),
                    sessionOpenEvent.getId());
            preference.putString(
                    ConstantTable.STRING_LAST_OPEN_ID.getKey(),
                    sessionOpenEvent.getId());
        }
        // The start time is what onSessionTimeout compares against its one-minute threshold. If
        // remote config blocks start_session, the method returns before the commit below and
        // before dispatch.
        preference.putLong(
                ConstantTable.LONG_LAST_SESSION_START_TIME.getKey(),
                timestamp.getTime());
        // Remote configuration(block event).
        if (eventMessage.isBlockedByRemoteConfig(preference)) {
            logger.d(
                    TAG, "this event is blocked by remote config. event: " + eventMessage.getName());
            return;
        }
        // The single commit for the session id, the open ids and the start time written above. For
        // first_open the ids were already committed earlier.
        preference.commit();
        // Deliver start session event.
        eventHandler.dispatch(
                sessionOpenEvent, sessionOpenEvent.getId(), timestamp, true);
    }

    /**
     * Ends the current session. timestamp becomes the event time, while the stored end time is the
     * moment this runs. updateSessionEndTime is passed unchanged to dispatch.
     */
    private void endSession(Date timestamp, boolean updateSessionEndTime) {
        if (isBlocked(
                "session")) {
            return;
        }
        logger.v(TAG, "endSession");
        // The stored end time is the actual current time, not timestamp. This keeps it later than
        // the last resume that was recorded, which is the comparison hasUnfinalizedSession relies
        // on.
        Date sessionEndTime = new Date(System.currentTimeMillis());
        preference.putLong(
                ConstantTable.LONG_LAST_SESSION_END_TIME.getKey(),
                sessionEndTime.getTime());
        // Copies the start session id so the end event names the session it closes. It is null if
        // no start id was ever stored.
        preference.putString(
                ConstantTable.STRING_LAST_END_SESSION_ID.getKey(),
                preference.getString(
                        ConstantTable.STRING_LAST_START_SESSION_ID.getKey(), null));
        SessionEndParams sessionEndParams = new SessionEndParams(preference);
        EventMessage eventMessage =
                new EventMessage("end_session", sessionEndParams.getParams(), preference);
        Event event =
                new SessionEndEvent(
                        "session",
                        eventMessage,
                        preference,
                        deviceProfileProvider,
                        userPropertyProvider,
                        identityProvider);
        // The end time and the end session id are committed before dispatch, so the session counts
        // as finalized even if dispatch fails.
        preference.commit();
        // The event is dated at the pause time from a timeout, or at the resume time when a stale
        // session is being closed.
        event.setEventTime(timestamp);
        // Deliver event.
        eventHandler.dispatch(event, event.getId(), timestamp, updateSessionEndTime);
    }
}
