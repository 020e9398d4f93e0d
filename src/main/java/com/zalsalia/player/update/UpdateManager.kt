/*
 * Checks a server for a newer build, downloads and verifies it, then installs it by whichever path
 * the device allows. checkAsync starts check on a shared IO scope, and an AtomicBoolean keeps more
 * than one check from running at once. check asks the latest endpoint for a build, skips a build
 * that failed within the retry window unless the check is manual, then calls download and install
 * and reports each stage through report. install picks a device-owner PackageInstaller session, a
 * detached root script, or a prompted session. Pending and failed attempts are kept in a private
 * SharedPreferences file.
 */
package com.zalsalia.player.update

import android.app.PendingIntent
import android.app.admin.DevicePolicyManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.util.StorageManager
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object UpdateManager {

    private const val TAG = "OTA"
    private const val PREFS = "zalsalia_ota"
    /**
     * 6 * 60 * 60 * 1000 = 21,600,000 ms, so an automatic check waits six hours before retrying a
     * version code that failed.
     */
    private const val RETRY_FAILED_AFTER_MS = 6 * 60 * 60 * 1000L
    const val ACTION_INSTALL_RESULT = "com.zalsalia.player.OTA_INSTALL_RESULT"

    private val running = AtomicBoolean(false)
    /**
     * SupervisorJob keeps one failing launch from cancelling the scope, so later checks and
     * reports still run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * The read timeout limits each socket read, not the whole transfer, so a large APK can take
     * longer than 120 s overall.
     */
    internal val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    internal fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Any exception from the service lookup or the cast counts as not device owner, so install
     * falls through to the other paths.
     */
    fun isDeviceOwner(c: Context): Boolean = try {
        (c.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager)
            .isDeviceOwnerApp(c.packageName)
    } catch (_: Exception) { false }

    // Cached result of the (potentially slow) `su` probe. Invalidated only by app restart.
    @Volatile private var rootCache: Boolean? = null

    // True only if a su binary exists AND an actual root shell answers. Existence alone is not proof.
    fun isRooted(): Boolean {
        rootCache?.let { return it }
        val suPaths = listOf(
            "/system/xbin/su", "/system/bin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su",
            "/vendor/bin/su", "/data/local/xbin/su", "/data/local/bin/su"
        )
        // When none of the listed paths exists, su is never run and false is cached.
        if (suPaths.none { File(it).exists() }) { rootCache = false; return false }
        val (code, out) = runSu("id", 8)
        // Both a zero exit code and uid=0 in the output are needed; a timeout or exception in
        // runSu gives -1, so the result is false.
        val ok = code == 0 && out.contains("uid=0")
        rootCache = ok
        return ok
    }

    // Run one command through `su`, bounded by a hard timeout so a wedged/interactive prompt can never
    // block the coroutine.
    private fun runSu(cmd: String, timeoutSec: Long): Pair<Int, String> = try {
        val proc = ProcessBuilder("su", "-c", cmd).redirectErrorStream(true).start()
        if (!proc.waitFor(timeoutSec, TimeUnit.SECONDS)) { proc.destroy(); -1 to "timeout" }
        else proc.exitValue() to proc.inputStream.bufferedReader().readText()
    } catch (e: Exception) {
        -1 to (e.message ?: "su failed")
    }

    // How the device will install updates.
    fun installMode(c: Context): String = when {
        isDeviceOwner(c) -> "device_owner"   // silent via PackageInstaller
        isRooted() -> "root"                 // silent via pm install (su)
        // From Android O an app needs the install-unknown-apps permission; without it install
        // returns an error message instead of opening a session.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !c.packageManager.canRequestPackageInstalls() -> "prompt_blocked"
        else -> "prompt"                     // user must tap Install each time
    }

    // Fire-and-forget startup hook.
    fun reportStartup(c: Context) {
        val app = c.applicationContext
        scope.launch(block = StartupReportTask(app))
    }

    // Starts an update check in the background.
    fun checkAsync(context: Context, manual: Boolean = false) {
        val app = context.applicationContext
        scope.launch { check(app, manual) }
    }

    private suspend fun check(ctx: Context, manual: Boolean) {
        // A second concurrent call returns at once; the finally block clears the flag even on the
        // early returns below.
        if (!running.compareAndSet(false, true)) return
        try {
            val key = StorageManager(ctx).deviceKey
            // Without a device key no request is made.
            if (key.isEmpty()) return

            val resp = http.newCall(
                Request.Builder().url("${ApiClient.BASE_URL}/api/app/latest?deviceKey=$key&versionCode=4").build()
            ).execute().use { r ->
                if (!r.isSuccessful) { Log.w(TAG, "latest: HTTP ${r.code}"); return }
                // A missing body parses as an empty object, so optBoolean("update") is false and
                // the check logs up to date.
                JSONObject(r.body?.string() ?: "{}")
            }
            if (!resp.optBoolean("update")) { Log.i(TAG, "Up to date (4)"); return }

            // getInt throws when versionCode is absent; the catch below reports that as "error".
            val targetVc = resp.getInt("versionCode")

            // Don't hammer the same broken build. Manual pushes always re-attempt.
            val p = prefs(ctx)
            // Example: failed_vc is 57, it failed two hours ago, and the target is 57, so the
            // check is skipped. After six hours, for target 58, or on a manual check, it goes
            // ahead.
            if (!manual && p.getInt("failed_vc", 0) == targetVc &&
                System.currentTimeMillis() - p.getLong("failed_at", 0) < RETRY_FAILED_AFTER_MS) {
                Log.w(TAG, "Skipping $targetVc — it failed recently")
                return
            }

            report(ctx, "downloading", null, targetVc)
            val apk = download(ctx, resp)
            if (apk == null) {
                fail(ctx, targetVc, "Download failed or checksum mismatch"); return
            }
            report(ctx, "installing", null, targetVc)
            // Mark attempt BEFORE install in case we never come back (success = new process, no result).
            p.edit().putInt("pending_vc", targetVc).putLong("pending_at", System.currentTimeMillis()).apply()
            // A null result means the install was started, not finished, so no failure is recorded
            // and pending_vc stays set.
            val err = install(ctx, apk)
            if (err != null) fail(ctx, targetVc, err)
        } catch (e: Exception) {
            Log.e(TAG, "check failed", e)
            report(ctx, "error", e.message)
        } finally {
            running.set(false)
        }
    }

    /**
     * Clears pending_vc and stores failed_vc and failed_at, which check reads for its retry skip.
     */
    private fun fail(ctx: Context, vc: Int, msg: String) {
        Log.e(TAG, "Update $vc failed: $msg")
        prefs(ctx).edit()
            .remove("pending_vc")
            .putInt("failed_vc", vc).putLong("failed_at", System.currentTimeMillis()).apply()
        report(ctx, "failed", msg, vc)
    }

    private fun download(ctx: Context, resp: JSONObject): File? {
        val dir = File(ctx.filesDir, "updates").apply { mkdirs() }
        // Clean previous downloads
        dir.listFiles()?.forEach { it.delete() }

        var url = resp.getString("url")
        // A relative path is prefixed with BASE_URL; anything starting with "http", including
        // https, is used as is.
        if (!url.startsWith("http")) url = ApiClient.BASE_URL + url
        val dest = File(dir, "player-${resp.getInt("versionCode")}.apk")

        val digest = MessageDigest.getInstance("SHA-256")
        val ok = http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) return@use false
            // Each chunk is hashed and written in the same pass, so the digest covers exactly the
            // bytes in dest.
            r.body!!.byteStream().use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        digest.update(buf, 0, n)
                        out.write(buf, 0, n)
                    }
                }
            }
            true
        }
        // Builds lowercase hex, two characters per byte; the compare below ignores case.
        val sha = digest.digest().joinToString("") { "%02x".format(it) }
        // A non-success HTTP response leaves ok false, so any partial file is deleted as well.
        if (!ok || !sha.equals(resp.optString("sha256"), ignoreCase = true)) {
            Log.e(TAG, "Bad download: ok=$ok sha=$sha expected=${resp.optString("sha256")}")
            dest.delete(); return null
        }
        // ownerOnly = false makes the file readable by every user, not just the app.
        dest.setReadable(true, false)
        return dest
    }

    // Returns null on success (process may restart), or an error string.
    private fun install(ctx: Context, apk: File): String? {
        when {
            // Device owner is checked first, so a rooted device-owner device uses the session
            // path.
            isDeviceOwner(ctx) -> return installWithSession(ctx, apk) // silent, no prompt
            isRooted() -> {
                // Run a detached installer script as root. `pm install` replaces the running package,
                // which kills this process, so the copy, install and relaunch happen in a separate
                // background script.
                val tmp = File(ctx.filesDir, "ota.sh")
                // The leading dot makes am start resolve MainActivity inside this package.
                val component = "${ctx.packageName}/.MainActivity"
                tmp.writeText(
                    "sleep 1\n" +
                    "cat '${apk.absolutePath}' > /data/local/tmp/zalsalia-update.apk\n" +
                    "chmod 644 /data/local/tmp/zalsalia-update.apk\n" +
                    "pm install -r /data/local/tmp/zalsalia-update.apk > /data/local/tmp/zalsalia-update.log 2>&1\n" +
                    "rm -f /data/local/tmp/zalsalia-update.apk\n" +
                    "sleep 2\n" +
                    "am start -n $component\n"
                )
                // nohup and the trailing & detach the script so su returns immediately and the
                // script outlives this process.
                val (suCode, suOut) = runSu("nohup sh '${tmp.absolutePath}' >/dev/null 2>&1 &", 10)
                // Only the launch of the script is checked; a later pm install failure goes to the
                // log file in /data/local/tmp, not to this return value. su output is cut to 200
                // characters.
                return if (suCode != 0) "su install could not start: ${suOut.take(200)}" else null
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls() ->
                return "Allow \"Install unknown apps\" for ZalsaLia Player in Android settings (or make it device owner)"
        }
        // Reached before Android O or when install permission is granted; the system may then ask
        // the user to confirm.
        return installWithSession(ctx, apk)
    }

    private fun installWithSession(ctx: Context, apk: File): String? {
        // -1 means no session was created, so the catch abandons only a real session.
        var sessionId = -1
        return try {
            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            params.setAppPackageName(ctx.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S, asks the installer not to require user action.
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                session.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the staged bytes to disk before the session is committed.
                    session.fsync(out)
                }
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    // On S and later the PendingIntent must declare mutability; mutable lets the
                    // installer add its status extras to the broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                // Using sessionId as the request code keeps each session's PendingIntent separate.
                val pi = PendingIntent.getBroadcast(
                    ctx, sessionId,
                    Intent(ctx, InstallResultReceiver::class.java).setAction(ACTION_INSTALL_RESULT),
                    flags
                )
                session.commit(pi.intentSender)
            }
            // Commit only hands off the install; its result comes later as an
            // ACTION_INSTALL_RESULT broadcast.
            null
        } catch (e: Exception) {
            // A session that was not committed is abandoned, so its staged storage is freed.
            if (sessionId != -1) runCatching { ctx.packageManager.packageInstaller.abandonSession(sessionId) }
            "PackageInstaller: ${e.message}"
        }
    }

    /**
     * Launches the report on the shared scope and returns at once, so callers never wait on the
     * network.
     */
    fun report(c: Context, status: String, error: String?, targetVc: Int? = null) {
        val app = c.applicationContext
        scope.launch(block = StatusReportTask(app, targetVc, status, error))
    }
}
