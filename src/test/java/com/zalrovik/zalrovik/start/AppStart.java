package com.zalrovik.zalrovik.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.zalrovik.zalrovik.TestSupport;
import com.zalrovik.zalrovik.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start, not a test: runs the stub server, then the app as Android starts it (MainActivity from
 * its launcher intent, or with -Dstart.link=USERNAME from the web login's success link of a session
 * the server issued), follows each activity it starts until it settles, saves a PNG of the screen
 * (target/screen.png) and prints its visible texts. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = TestSupport.serverUrl();
        System.out.println("stub server: " + server);
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        String user = System.getProperty("start.link", "");
        if (!user.isEmpty()) {
            // The web login page signs the user in and redirects to the app's success link.
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server
                    + "/account/login-yahoo-from-app?fs=1").openConnection();
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.getOutputStream().write(("username=" + user).getBytes("UTF-8"));
            String link = c.getHeaderField("Location");
            System.out.println("success link: " + link);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
        Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                System.out.println("started: " + next.getComponent().getShortClassName());
                activity = (Activity) Robolectric.buildActivity(
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                i = 0;
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        TestSupport.texts(root, texts);
        System.out.println("screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
        for (String t : texts) {
            System.out.println("  " + t);
        }
    }
}
