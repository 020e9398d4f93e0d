package com.zalsalia.player.update

import android.content.Context

import kotlinx.coroutines.CoroutineScope

// Compares a pending target versionCode against the running one (4) so the
// server can tell an update that succeeded from one that was tried but failed.
internal class StartupReportTask(
    private val app: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val p = UpdateManager.prefs(app)
        val pending = p.getInt("pending_vc", 0)
        if (pending > 0) {
            val ok = 4 >= pending
            val st = if (ok) "updated" else "failed"
            val err = if (ok) null else "Still on 4 after installing $pending"
            if (!ok) {
                p.edit().putInt("failed_vc", pending)
                    .putLong("failed_at", System.currentTimeMillis()).apply()
            }
            p.edit().remove("pending_vc").apply()
            UpdateManager.report(app, st, err)     // status param uses "updated"/"failed" directly
        } else {
            UpdateManager.report(app, "running", null)
        }
    }
}
