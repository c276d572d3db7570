/*
 * Launches the app the way a user would, in a single test. It builds the launcher activity,
 * advances the main looper 1.5 s, takes the intent the launcher started and builds the main
 * activity from that intent. NATIVE graphics mode has Robolectric render with real graphics, which
 * the saved screenshot needs.
 */
package kr.co.quarizo.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app under Robolectric, its host here (README: mvn -q test -Dtest=AppStart): the
 * launcher, its 1.5 s, then the main screen it opens. Prints the page the main web view loaded
 * and draws the main screen to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Runs everything the launcher posted on the paused main looper within 1.5 s, including
        // its delayed start of the main screen.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        // The launcher's own intent is reused, so any extras it adds reach MainActivity.
        Intent next = shadowOf(start).getNextStartedActivity();

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        System.out.println("Main page: " + shadowOf(main.webHelper.webView).getLastLoadedUrl());

        View screen = main.getWindow().getDecorView();
        // createBitmap needs a non-zero width and height, so this relies on setup having laid out
        // the window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Relative to the working directory; under Maven that is the project root, where target
        // already exists, because the stream won't create directories.
        File png = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }
}
