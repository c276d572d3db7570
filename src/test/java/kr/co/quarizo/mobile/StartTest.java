/*
 * Follows the app from its start screen to the main screen. The start activity launches
 * MainActivity and finishes itself. MainActivity, built from that same intent, loads the intro
 * page with the app's suffix on the WebView user agent.
 */
package kr.co.quarizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startLeadsToMainWhichLoadsTheDefaultPage() {
        ActivityController<StartActivity> start = Robolectric.buildActivity(StartActivity.class).setup();
        // The main looper is paused under Robolectric, so 1.5 s of clock time is run on it to let
        // the start screen's pending work fire.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        // The intent the start screen sent, taken from its shadow, is reused below to build
        // MainActivity.
        Intent next = shadowOf(start.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(start.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("https://m.market.example/mobile/intro", shadowOf(main.webHelper.webView).getLastLoadedUrl());
        // The user agent ends with the app's bracketed label and version and then market, after a
        // space.
        assertTrue(main.webHelper.webView.getSettings().getUserAgentString().endsWith(" [예시앱 1.0.0] market"));
    }
}
