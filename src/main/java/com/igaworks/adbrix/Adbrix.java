/*
 * Starts the SDK and tracks whether the app is in the foreground. init reads the event server
 * address from the manifest meta-data and stores the package name. It builds one TaskExecutor and
 * one Preference, shared by the client, EventHandler, SessionManager and the three providers. It
 * then registers activity lifecycle callbacks: each resume raises a counter of resumed activities,
 * each pause lowers it, and both are passed on to SessionManager. isInForeground reads that
 * counter, and other classes reach the shared Logger through getInstance().getLogger().
 */
package com.igaworks.adbrix;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.igaworks.adbrix.internal.client.ClientManager;
import com.igaworks.adbrix.internal.preference.ConstantTable;
import com.igaworks.adbrix.internal.preference.Preference;
import com.igaworks.adbrix.internal.provider.DeviceProfileProvider;
import com.igaworks.adbrix.internal.provider.IdentityProvider;
import com.igaworks.adbrix.internal.provider.UserPropertyProvider;
import com.igaworks.adbrix.internal.session.SessionManager;
import com.igaworks.adbrix.internal.support.logger.Logger;
import com.igaworks.adbrix.internal.task.TaskExecutor;
import com.igaworks.adbrix.internal.tracking.EventHandler;

/**
 * The SDK's entry point. The app calls {@link #init(Application)} once from its Application's
 * onCreate; sessions are then tracked from the activity lifecycle.
 */
public class Adbrix {
    /** The manifest meta-data that holds the event server's address. */
    private static final String EVENT_SERVER_META_DATA = "com.igaworks.adbrix.EVENT_SERVER";
    /**
     * Created at class load so getInstance returns an object even before init runs; init swaps in
     * a fresh one.
     */
    private static Adbrix instance = new Adbrix();
    private final Logger logger = new Logger();
    /**
     * Resumed minus paused activities; for example two resumes and one pause leave 1, so
     * isInForeground returns true.
     */
    private int resumedActivities;

    public static Adbrix getInstance() {
        return instance;
    }

    public static void init(Application application) {
        // A new instance starts the counter at zero for the callbacks registered below.
        instance = new Adbrix();
        String eventServer;
        try {
            eventServer = application.getPackageManager()
                    .getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getString(EVENT_SERVER_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package info stops init here, before anything is stored, built or
            // registered.
            throw new IllegalStateException(e);
        }
        Preference preference = new Preference(application);
        preference.putString(ConstantTable.STRING_PACKAGE_NAME.getKey(), application.getPackageName());
        // Writes the package name to SharedPreferences now rather than leaving it pending.
        preference.commit();
        // One background thread serves both the event sends and the session manager, so their
        // tasks run in the order they are posted.
        TaskExecutor executor = new TaskExecutor();
        ClientManager clientManager = new ClientManager(eventServer);
        EventHandler eventHandler = new EventHandler(clientManager, executor);
        final SessionManager sessionManager =
                new SessionManager(
                        executor,
                        preference,
                        clientManager,
                        eventHandler,
                        new DeviceProfileProvider(preference),
                        new UserPropertyProvider(preference),
                        new IdentityProvider(preference));
        application.registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Goes through the static field, so the count lands on whatever instance
                        // getInstance returns at that moment.
                        instance.resumedActivities++;
                        sessionManager.onResume(activity, activity.getIntent());
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        instance.resumedActivities--;
                        sessionManager.onPause(activity);
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isInForeground() {
        return resumedActivities > 0;
    }
}
