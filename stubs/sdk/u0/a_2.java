/*
 * Plain stand-in for an outside SDK's session calls (StartActivity onResume / onPause) that have no
 * readable name and can't be had here. They do nothing.
 */
package u0;

import android.app.Activity;

public class a_2 {
    public static void m(Activity activity) {
    }

    public static void q(Activity activity) {
    }
}
