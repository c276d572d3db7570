/*
 * Stand-in for Play Core's update information: the update availability
 * (1 none, 2 available, 3 in progress).
 */
package com.google.android.play.core.appupdate;

public class AppUpdateInfo {
    private final int updateAvailability;

    AppUpdateInfo(int updateAvailability) {
        this.updateAvailability = updateAvailability;
    }

    public int updateAvailability() {
        return updateAvailability;
    }

    public boolean isUpdateTypeAllowed(int appUpdateType) {
        // Ignores the update type, unlike the real check.
        return updateAvailability == 2 || updateAvailability == 3;
    }
}
