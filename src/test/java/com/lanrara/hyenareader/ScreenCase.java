/*
 * Base of the screen tests. Before each test it starts a fresh server with StandInServer.start and
 * resets StackManager, a process-wide singleton, so that lists and titles kept by one test don't
 * reach the next. Helpers drive Robolectric's main looper. until polls a condition while
 * background work runs in real time, next builds the activity a screen started, and touch presses
 * a view for a chosen time.
 */
package com.lanrara.hyenareader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanrara.hyenareader.activities.PreferitiActivity;
import com.lanrara.hyenareader.activities.ReaderActivity;
import com.lanrara.hyenareader.commons.StackManager;
import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

/**
 * Screens against the stand-in server, started before each test; StackManager starts empty.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenCase {

    /**
     * Tests may stop it early so that every request fails.
     */
    protected HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        StackManager stack = StackManager.getInstance();
        stack.setActivitySerieOnlineSeries(null);
        stack.setActivityPreferitiSeries(null);
        stack.setActivityVolumiOnlineTitoloSerie(null);
        stack.setActivityVolumiPreferitiTitoloSerie(null);
        // The side menu reopens each section's last screen, so both sections start from their top
        // screen.
        stack.setLastReaderActivity(ReaderActivity.class);
        stack.setLastPreferitiActivity(PreferitiActivity.class);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        // Each round moves the looper clock 100 ms and sleeps 50 ms of real time, so that
        // AsyncTask threads and the server can answer. At most 200 rounds give the ten seconds.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        // Checked once more after the last round, so a condition met in the final round still
        // passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The title of the dialog shown last, or null. */
    protected static String latestDialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Uses the shadow because AlertDialog exposes no getter for its title.
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    /** Starts the activity that from started last, as Android would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws Exception {
        // Takes the intent off the queue, so a second call sees the activity started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity started");
        }
        // The cast is unchecked: a caller whose T differs from the started class gets a
        // ClassCastException where it assigns the result.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume, so the activity loads as it would on a device.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A touch on the view that lasts this long. */
    protected static void touch(View view, long millis) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        // The press lands at view coordinates (1, 1). The tests use 10 ms for a tap and 900 ms for
        // a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Thread.sleep(millis); // the card times the touch on the wall clock
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        // Runs the click, or the dialog that the release posts.
        idle();
    }
}
