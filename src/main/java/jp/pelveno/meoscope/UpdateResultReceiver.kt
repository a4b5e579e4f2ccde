/*
 * Acts on the install session's status broadcast. It starts the installer's confirmation screen
 * when the user must approve, ignores success, and keeps any other outcome as lastError in the
 * meoscope-update preferences, where a later update check reports it.
 */
package jp.pelveno.meoscope

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/**
 * Receives the PackageInstaller session result that UpdatePlugin.commit asks for.
 */
class UpdateResultReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A broadcast with no status counts as success and is ignored.
    when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
      PackageInstaller.STATUS_PENDING_USER_ACTION -> {
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an activity.
        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
      PackageInstaller.STATUS_SUCCESS -> Unit
      else -> context.getSharedPreferences("meoscope-update", Context.MODE_PRIVATE).edit()
        .putString("lastError", intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "status $status")
        .apply()
    }
  }
}
