/*
 * Tests UpdateManager against a local server that offers versionCode 5 to device k1 reporting
 * versionCode 4, serves the apk bytes and collects each status report. The zalsalia_ota
 * preferences are read to see what the flow records: failed_vc after a failed attempt and
 * pending_vc once an install is committed. The tests cover a failed attempt being skipped by the
 * next automatic check but retried by a manual one, the install-permission branch and the install
 * result receiver, and the status sent at startup.
 */
package com.zalsalia.player

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import com.zalsalia.player.update.InstallResultReceiver
import com.zalsalia.player.update.UpdateManager
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val context = RuntimeEnvironment.getApplication()
    private val ota = context.getSharedPreferences("zalsalia_ota", Context.MODE_PRIVATE)
    private val apk = "new build".toByteArray()
    /**
     * Hex SHA-256 of the served apk, sent in the latest response. It is volatile because the
     * server thread reads it while building each answer.
     */
    @Volatile private var sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val downloads = AtomicInteger()
    private val asked = AtomicInteger()
    private val reports = CopyOnWriteArrayList<JSONObject>()
    private val server = server(
        "/api/app/latest?deviceKey=k1&versionCode=4" to { asked.incrementAndGet(); json("""{"update":true,"versionCode":5,"url":"/apk/p.apk","sha256":"$sha256"}""") },
        "/apk/p.apk" to { downloads.incrementAndGet(); MockResponse().setBody(Buffer().write(apk)) },
        "/api/app/report" to { reports.add(JSONObject(it.body.readUtf8())); json("{}") },
    ).also { pairedWithCache() }

    @After fun tearDown() = server.shutdown()

    private fun statuses() = reports.map { it.getString("status") }

    @Test fun aMismatchedBuildFailsAndIsSkippedForSixHoursUnlessManual() {
        sha256 = "0".repeat(64)
        UpdateManager.checkAsync(context)
        idleUntil { statuses().size == 2 } // each report is sent on its own, so they may arrive in either order
        assertEquals(listOf("downloading 5", "failed 5"), statuses().sorted())
        // failed_vc now holds 5, so the next automatic check asks the server but downloads
        // nothing.
        assertEquals(5, ota.getInt("failed_vc", 0))

        UpdateManager.checkAsync(context)
        idleUntil { asked.get() == 2 }
        idleFor(500)
        assertEquals(1, downloads.get())
        // manual = true goes past the recorded failure and downloads again.
        UpdateManager.checkAsync(context, manual = true)
        idleUntil { downloads.get() == 2 }
    }

    @Test fun installsNotAllowedAreReportedAndAllowedOnesAreCommittedWithTheirResultHandled() {
        UpdateManager.checkAsync(context)
        idleUntil { "failed 5" in statuses() }
        val failed = reports.first { it.getString("status") == "failed 5" }
        // Without permission to install unknown apps, the attempt is reported as failed, with
        // installMode prompt_blocked and an error naming that setting.
        assertEquals("prompt_blocked", failed.getString("installMode"))
        assertTrue(failed.getString("error").contains("Install unknown apps"))

        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        UpdateManager.checkAsync(context, manual = true)
        // The install's result comes back through the committed session to InstallResultReceiver: Robolectric's
        // session sends it on commit without a status, which the receiver takes as a failure.
        idleUntil { "failed" in statuses() }
        // pending_vc holds 5 once the session is committed, which the startup report reads later.
        assertEquals(5, ota.getInt("pending_vc", 0))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // A STATUS_PENDING_USER_ACTION result makes the receiver start the confirmation intent
        // carried in EXTRA_INTENT.
        context.sendBroadcast(Intent(context, InstallResultReceiver::class.java).setAction(UpdateManager.ACTION_INSTALL_RESULT)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        idleFor(100)
        assertEquals(confirm.action, shadowOf(context).nextStartedActivity.action)
    }

    @Test fun theStartupReportTellsUpdatedFailedOrRunning() {
        // A pending 4 matches the versionCode 4 the app reports, so the status is updated. A
        // pending 5 was never installed, so the status is failed and 5 moves to failed_vc. A
        // pending 0 means nothing is pending, so the status is running.
        for ((pending, status) in listOf(4 to "updated", 5 to "failed", 0 to "running")) {
            reports.clear()
            ota.edit().clear().putInt("pending_vc", pending).commit()
            UpdateManager.reportStartup(context)
            idleUntil { reports.isNotEmpty() }
            assertEquals(status, statuses().single())
            assertEquals(0, ota.getInt("pending_vc", 0))
            assertEquals(if (status == "failed") 5 else 0, ota.getInt("failed_vc", 0))
        }
    }
}
