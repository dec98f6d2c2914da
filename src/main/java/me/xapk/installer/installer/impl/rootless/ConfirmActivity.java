/*
 * Hosts the system's package-install confirmation screen for one installer session. launch starts
 * this activity with the session id and the confirmation intent as extras, and onCreate starts
 * that intent for a result. A returned result or a failed launch sets resultDelivered, and a
 * failed launch also broadcasts a failure status for the session. If the activity finishes without
 * either, onDestroy launches it again with the same extras.
 */
package me.xapk.installer.installer.impl.rootless;

import core.AdLogUtils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ConfirmActivity extends AppCompatActivity {

	private static final int REQUEST_CONFIRM_PACKAGE = 667;

	public Intent confirmIntent;
	public int sessionId;
	public boolean resultDelivered = false;

	public static void launch(Context context, int sessionId, Intent confirmIntent) {
		Intent intent = new Intent(context, ConfirmActivity.class);
		intent.putExtra("confirm_intent", confirmIntent);
		intent.putExtra("session_id", sessionId);
		// The platform requires a new task when the context is not an activity, and onDestroy
		// relaunches through here while this activity is finishing.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		// Falls back to -1 when the extra is missing, and that value is what a failure broadcast
		// would carry.
		sessionId = intent.getIntExtra("session_id", -1);
		confirmIntent = intent.getParcelableExtra("confirm_intent");

		// Starts the screen only on first creation: after a configuration change it is already
		// running, so starting it again would stack a second copy.
		if (savedInstanceState == null) {
			try {
				startActivityForResult(confirmIntent, REQUEST_CONFIRM_PACKAGE);
			} catch (Exception e) {
				AdLogUtils.logException(e);
				// Report the failed confirmation to the rootless installer receiver
				Intent failIntent = new Intent("me.xapk.installer.action.RootlessPackageInstallerBroadcastReceiver.ACTION_DELIVER_PACKAGE_INSTALLER_EVENT");
				failIntent.putExtra(PackageInstaller.EXTRA_STATUS, -322);
				failIntent.putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId);
				sendBroadcast(failIntent);
				// The failure is the delivered result, so onDestroy does not relaunch.
				resultDelivered = true;
				finish();
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CONFIRM_PACKAGE) {
			resultDelivered = true;
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Show the confirmation again if it was dismissed without a result
		if (isFinishing() && !resultDelivered) {
			launch(this,sessionId, confirmIntent);
		}
	}
}
