/*
 * Stand-in for Play Core's in-app update manager (an app store can't be had here). The store
 * answers "no update" (1) unless a test's own call to setUpdateAvailability says otherwise.
 * Starting the update flow opens the store's update screen for the caller's result.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.tasks.Task;

public class AppUpdateManager {
    public static final String ACTION_UPDATE_FLOW = "com.google.android.play.core.appupdate.UPDATE_FLOW";
    /**
     * Shared by every manager and returned until setUpdateAvailability changes it; the real value
     * comes from the Play Store.
     */
    private static int updateAvailability = 1;

    public static void setUpdateAvailability(int availability) {
        updateAvailability = availability;
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return new Task<>(new AppUpdateInfo(updateAvailability));
    }

    public boolean startUpdateFlowForResult(AppUpdateInfo info, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!info.isUpdateTypeAllowed(appUpdateType)) {
            throw new IntentSender.SendIntentException("update type " + appUpdateType + " is not allowed");
        }
        activity.startActivityForResult(new Intent(ACTION_UPDATE_FLOW).putExtra("appUpdateType", appUpdateType), requestCode);
        return true;
    }
}
