/*
 * Runs a one-shot runtime permission request. Callers launch it with startPermissionRequest, which
 * packs the permission names into an intent extra. When the activity resumes, it asks
 * PermissionHelper whether any of them are missing and shows the system dialog if so. The
 * checkPending flag makes the onResume that follows a refused dialog skip the check, so the dialog
 * is not shown again in a loop. Every path ends by finishing with RESULT_CANCELED.
 */
package kr.co.quarizo.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class PermissionsActivity extends AppCompatActivity {
	private static final String EXTRA_PERMISSIONS = "quarizo.mobile.permissions.EXTRA_PERMISSIONS";
	private static final int REQUEST_PERMISSIONS = 0;
	private PermissionHelper permissionHelper;
	private boolean checkPending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Launching the activity directly, without the permissions extra, fails immediately
		// instead of requesting nothing.
		if (getIntent() == null || !getIntent().hasExtra(EXTRA_PERMISSIONS)) {
			throw new RuntimeException(
					"This Activity needs to be launched using the static startActivityForResult() method.");
		}

		setContentView(R.layout.permissions);

		permissionHelper = new PermissionHelper(this);

		checkPending = true;
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After a refusal the flag is false, so this resume only re-arms the flag and does no
		// check. The activity is already finishing at that point.
		if (checkPending) {
			String[] permissions = getRequestedPermissions();
			if (permissionHelper.lacksPermissions(permissions)) {
				requestPermissions(permissions);
			} else {
				finishWithResult();
			}
		} else {
			checkPending = true;
		}
	}

	/**
	 * The result code is RESULT_CANCELED even when every permission is granted.
	 */
	private void finishWithResult() {
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

	private String[] getRequestedPermissions() {
		Intent intent = getIntent();
		return intent.getStringArrayExtra(EXTRA_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the code used for the system dialog counts. Granting all permissions finishes with
		// the explicit result, while any denial finishes with the default result.
		if (requestCode == REQUEST_PERMISSIONS && allGranted(grantResults)) {
			checkPending = true;
			finishWithResult();
		} else {
			checkPending = false;
			finish();
		}
	}

	/**
	 * An empty array, which arrives when the request is interrupted, counts as all granted because
	 * the loop never runs.
	 */
	private boolean allGranted(int[] grantResults) {
		for (int grantResult : grantResults) {
			if (grantResult == PackageManager.PERMISSION_DENIED) {
				return false;
			}
		}
		return true;
	}

	private void requestPermissions(String... permissions) {
		ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSIONS);
	}

	/**
	 * requestCode belongs to the caller's onActivityResult and is separate from
	 * REQUEST_PERMISSIONS (0), which is used only for the system dialog.
	 */
	public static void startPermissionRequest(Activity activity, int requestCode, String... permissions) {
		Intent intent = new Intent(activity, PermissionsActivity.class);
		intent.putExtra(EXTRA_PERMISSIONS, permissions);
		ActivityCompat.startActivityForResult(activity, intent, requestCode, null);
	}
}
