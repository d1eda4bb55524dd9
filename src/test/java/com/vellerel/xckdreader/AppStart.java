package com.vellerel.xckdreader;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sites.ComicSites;

/**
 * The app's start here, the host's part and no more: starts the comic sites' stand-in with its data, points the
 * proxy at it, launches HomeScreen as Android's launcher would, taps the button of the site named by the property
 * "site" (xk, cy or smbc; xk when none is given), starts the reader that HomeScreen asks for, waits for it to load
 * and prints what it shows. The plain test run leaves it out; run it with
 * {@code mvn -q test -Dtest=AppStart -Dsite=cy}, and with {@code -Dcomics=FILE} for other data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private static final AtomicInteger pendingTasks = new AtomicInteger();
    private static int port;

    @Test
    public void start() throws Exception {
        AbstractReader reader = open(System.getProperty("site", "xk")).get();
        ActionBar bar = reader.getActionBar();
        System.out.println(bar.getTitle() + " | " + bar.getSubtitle() + " | "
                + shadowOf(reader.mComicWebView).getLastLoadedUrl());
    }

    static HomeScreen launch() throws Exception {
        // The server starts only on the first launch; later launches reuse the port kept here and
        // the proxy already set.
        if (port == 0) {
            port = ComicSites.start(Paths.get(System.getProperty("comics", ComicSites.DEFAULT_DATA)));
            // Only plain http uses this proxy, so the app's http URLs reach the local server
            // unchanged.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", Integer.toString(port));
        }
        // The app's AsyncTasks still run one after another on a real thread; the count tells when all are done.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before queuing, so settle never sees zero between handing a task over and
            // its start.
            pendingTasks.incrementAndGet();
            AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                try {
                    task.run();
                } finally {
                    pendingTasks.decrementAndGet();
                }
            });
        });
        return Robolectric.buildActivity(HomeScreen.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    static ActivityController<AbstractReader> open(String site) throws Exception {
        HomeScreen home = launch();
        // getIdentifier answers 0 for a name it lacks, so a site other than xk, cy or smbc finds
        // no button.
        home.findViewById(home.getResources().getIdentifier("goto" + site, "id", home.getPackageName()))
                .performClick();
        // Null when HomeScreen started nothing, as without a network.
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<AbstractReader> reader = Robolectric.buildActivity(
                (Class<AbstractReader>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        settle();
        return reader;
    }

    /** Waits until every AsyncTask is done and the main looper has run what they handed back. */
    static void settle() throws InterruptedException {
        // At most 1000 rounds of 10 ms, about 10 s; it then returns without failing even if work
        // remains.
        for (int i = 0; i < 1000 && (pendingTasks.get() > 0 || !shadowOf(Looper.getMainLooper()).isIdle()); i++) {
            // Runs what the tasks posted back to the main thread.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
