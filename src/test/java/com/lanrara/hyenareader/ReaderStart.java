package com.lanrara.hyenareader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;

/**
 * The start, not a test: starts the stand-in server, launches the manifest's launcher activity as
 * Android does, runs the main looper until its series and covers have loaded, prints the series it
 * lists and writes a screenshot to target/screen.png. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderStart {

    @Test
    public void start() throws Exception {
        HttpServer server = StandInServer.start();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launcher).setup().get();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < 100 && !loaded(list); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // the covers fade in
        System.out.println(activity.getTitle() + ": " + list.getChildCount() + " series");
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            System.out.println("  " + ((TextView) card.findViewById(R.id.titolo)).getText()
                    + " | " + ((TextView) card.findViewById(R.id.author)).getText()
                    + " | " + ((TextView) card.findViewById(R.id.artist)).getText()
                    + " | " + ((TextView) card.findViewById(R.id.descrizione)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
        server.stop(0);
    }

    /** The cards are there and none of them is still waiting for its cover. */
    private static boolean loaded(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.progressBar).getVisibility() == View.VISIBLE) {
                return false;
            }
        }
        return list.getChildCount() > 0;
    }
}
