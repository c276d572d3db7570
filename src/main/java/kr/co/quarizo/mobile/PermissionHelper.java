/*
 * Checks the permissions one at a time and answers true at the first denied one, so an empty list
 * or all granted gives false.
 */
package kr.co.quarizo.mobile;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the app still lacks any of the given runtime permissions.
 */
public class PermissionHelper {
	private final Context context;

	public PermissionHelper(Context context) {
		this.context = context;
	}

	public boolean lacksPermissions(String... permissions) {
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED) {
				return true;
			}
		}
		return false;
	}
}
