package com.zalrovik.zalrovik;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.zalrovik.zalrovik.view.MainActivity;
import com.zalrovik.zalrovik.view.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlayServices.class)
public class SmokeTest {
    @Test
    public void start() throws Exception {
        assertEquals(zalroVikApplication.class, RuntimeEnvironment.getApplication().getClass());
        System.out.println("fb id " + RuntimeEnvironment.getApplication().getString(R.string.facebook_app_id));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        for (int i = 0; i < 50; i++) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("next: " + next);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        for (int i = 0; i < 20; i++) { Thread.sleep(100); shadowOf(android.os.Looper.getMainLooper()).idle(); }
        System.out.println("login ok " + login.getWindow().getDecorView());
    }
}
