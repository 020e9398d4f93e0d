/*
 * Posts one device-status snapshot to /api/app/report, and only when a device key is stored. The
 * snapshot holds the fixed running version, root, device-owner and install-mode state, the Android
 * release and the model, plus the status and optional error given to the constructor. The HTTP
 * call blocks the running thread. Every exception is logged and swallowed, so a failed report
 * never reaches the caller.
 */
package com.zalsalia.player.update

import android.content.Context
import android.os.Build
import android.util.Log

import com.zalsalia.player.network.ApiClient
import com.zalsalia.player.util.StorageManager

import kotlinx.coroutines.CoroutineScope

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

// ── Device status reporting to heartbeat server ──────────────────
internal class StatusReportTask(
    private val app: Context,
    private val targetVc: Int?,
    private val status: String,
    private val error: String?
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val storage = StorageManager(app)
            val key = storage.deviceKey
            if (key.isEmpty()) return           // not paired yet — nothing to report
            val body = JSONObject().apply {
                put("deviceKey", key)
                put("versionCode", 4)
                put("versionName", "1.0.3")
                put("rooted", UpdateManager.isRooted())
                put("deviceOwner", UpdateManager.isDeviceOwner(app))
                put("installMode", UpdateManager.installMode(app))
                put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                put("model", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
                // With a target, status and code are joined, e.g. "failed" and 5 give "failed 5";
                // without a target, the status is sent alone.
                put("status", targetVc?.let { "$status $it" } ?: status)
                if (error != null) put("error", error)
            }
            val req = Request.Builder()
                .url("${ApiClient.BASE_URL}/api/app/report")
                .post(body.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // execute() blocks until the answer arrives; the response is closed unread because
            // only delivery matters.
            UpdateManager.http.newCall(req).execute().close()
        } catch (e: Exception) {
            Log.w("OTA", "report failed: ${e.message}")   // never fail the caller — best-effort
        }
    }
}
