/*
 * Handles a PackageInstaller session's status broadcast. A pending user action launches the
 * system's confirmation screen, and success is only logged. Any other status is logged and
 * reported as "failed"; a missing status defaults to STATUS_FAILURE and takes this path too.
 */
package com.zalsalia.player.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log

/** Takes the install session's result: starts the user's confirmation when one is needed, reports a failure. */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                @Suppress("DEPRECATION")
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is required because a receiver's context is not an activity.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS -> Log.i("OTA", "Install committed")
            else -> {
                // Without a message from the installer, the status code stands in, e.g. "status
                // 1".
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status"
                Log.e("OTA", "Install failed: $message")
                UpdateManager.report(context, "failed", message)
            }
        }
    }
}
