/*
 * Plain stand-in for an outside SDK's start-up call (MainActivity.onCreate) that has no readable
 * name and can't be had here. It does nothing.
 */
package t0;

import android.content.Context;

public class i_2 {
    public static void s(Context context) {
    }
}
