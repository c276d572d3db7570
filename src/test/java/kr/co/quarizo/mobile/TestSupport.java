/*
 * Shared helpers for the Robolectric tests: starting and resetting the stub server, reading its
 * logs, waiting on background work and building MainActivity. main installs a fake Play services
 * package and empties FileProvider's cache before each build. await is how tests wait for threads
 * that report back through the main looper. lastUrl reads what the activity last loaded into its
 * WebView.
 */
package kr.co.quarizo.mobile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stub.StubServer;

/** Helpers of the tests: the stand-in server, waiting for background work, the main screen. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Starts the stand-in site and tracker and forgets what earlier tests sent them. */
    public static void server() throws Exception {
        StubServer.ensureStarted();
        StubServer.reset();
    }

    /**
     * The records one log on the stub server holds, each a map from field name to text.
     */
    public static List<Map<String, String>> records(String log) throws Exception {
        return StubServer.records(log);
    }

    /** Runs the main looper until the condition holds, letting background threads work. */
    public static void await(BooleanSupplier condition) {
        // Ten seconds of real time, checked every 20 ms; on timeout the test fails with "timed
        // out".
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Callbacks posted by background threads run only when the paused main looper is
            // idled, so this comes before each check.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /**
     * Registers a package named com.google.android.gms with the shadow package manager, which the
     * GoogleApiAvailability stub counts as Play services being present.
     */
    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }

    /** The main screen, on a device with Play services (see MainScreenTest for one without). */
    public static MainActivity main(Intent intent) {
        installPlayServices();
        // FileProvider keeps the folders of the first test that used it; each test has its own.
        try {
            Field folders = FileProvider.class.getDeclaredField("sCache");
            folders.setAccessible(true);
            ((Map<?, ?>) folders.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // A null intent builds a plain launch, and setup brings the activity to the resumed state.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static String lastUrl(MainActivity main) {
        // The last URL loaded into the activity's WebView, javascript: calls included, as the
        // shadow recorded it.
        return shadowOf(main.webHelper.webView).getLastLoadedUrl();
    }
}
