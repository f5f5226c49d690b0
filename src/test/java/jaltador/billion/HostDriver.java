package jaltador.billion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.igaworks.adbrix.AdbrixDeepLink;
import com.igaworks.adbrix.AdbrixProperties;
import com.igaworks.adbrix.DeferredDeepLinkListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/**
 * The app's start (not a test; left out of the test run): launches MainActivity under Robolectric,
 * by -Dlaunch=LINK if given, opens the -Dlinks in the running app, then leaves the app
 * and lets 61 s pass on the device and the wall clock. -Drelaunch=LINK launches again by that link
 * after the session ended; -DnewProcess=true ends instead with a new process over the same
 * stored preferences resuming the app; -Dlistener sets a deferred deep link listener, -DlaunchBlocked blocks
 * the SDK's own launch of the link. Run as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class HostDriver {
    private ActivityController<MainActivity> activity;

    @Test
    public void run() throws InterruptedException {
        ShadowLog.stream = System.out;
        if (Boolean.getBoolean("listener")) {
            AdbrixProperties.setDeferredDeepLinkListener(new DeferredDeepLinkListener() {
                @Override
                public void onDeferredDeepLinkReceived(Context context, AdbrixDeepLink deepLink) {
                    System.out.println("listener got " + deepLink.getResult() + " " + deepLink.getDeepLink());
                }
            });
        }
        AdbrixProperties.setDeferredDeepLinkLaunchBlocked(Boolean.getBoolean("launchBlocked"));
        String launch = System.getProperty("launch");
        open(launch == null ? new Intent(Intent.ACTION_MAIN) : view(launch));
        for (String link : System.getProperty("links", "").trim().split("\\s+")) {
            if (!link.isEmpty()) {
                open(view(link));
            }
        }
        if (Boolean.getBoolean("newProcess")) {
            System.out.println("driver: the process dies with the session open; a new one resumes the app");
            AppJobsTest.newProcess(RuntimeEnvironment.getApplication()).onResume(activity.get(), new Intent(Intent.ACTION_MAIN));
            AppJobsTest.runTasks(Duration.ofSeconds(2));
            return;
        }
        System.out.println("driver: leaving the app, 61 s pass");
        activity.pause();
        Thread.sleep(61_000);
        AppJobsTest.runTasks(Duration.ofSeconds(61));
        if (System.getProperty("relaunch") != null) {
            open(view(System.getProperty("relaunch")));
        }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    /** Brings MainActivity up for the intent, as the system would, then runs the SDK's tasks. */
    private void open(Intent intent) {
        System.out.println("driver: opening " + intent);
        if (activity != null) {
            activity.pause();
        }
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        AppJobsTest.runTasks(Duration.ofSeconds(2));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (started != null) {
            System.out.println("driver: the SDK started " + started.getComponent().getClassName());
            open(started);
        }
    }
}
