/*
 * Runs one video download while holding a permit from a shared semaphore. It builds the URL and a
 * target file in the manager's temp dir, downloads with downloadFile, then checks the result.
 * Every outcome counts as completed: success, failure or a rejected id. That lets the shared
 * counter reach total. The atomics passed in are updated at the same time by sibling tasks and
 * read by the speed tracker.
 */
package com.zalsalia.player.sync

import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** Acquires a download slot, downloads the video to the temp dir, and validates it. */
internal suspend fun MediaSyncManager.downloadVideo(
    semaphore: Semaphore,
    video: JSONObject,
    baseUrl: String,
    manager: MediaSyncManager,
    idx: Int,
    currentName: AtomicReference<String>,
    bytesDownloaded: AtomicLong,
    completed: AtomicInteger,
    total: Int
) {
    // acquire sits outside the try, so a cancelled wait never releases a permit it did not get.
    semaphore.acquire()
    try {
        val id = video.getString("id")
        // Any URL that does not start with "http" (which also covers https) is treated as relative
        // and appended to baseUrl as it is.
        val url = video.getString("url").let { if (it.startsWith("http")) it else baseUrl + it }
        // A missing fileSize gives 0, which turns off the size comparison below.
        val expectedSize = video.optLong("fileSize", 0L)
        val destFile = File(manager.tempDir, "$id.mp4")
        val name = video.optString("name", "Video ${idx + 1}")
        val baseDir = manager.tempDir.canonicalFile
        // Canonical paths resolve "..", so an id such as "../x" points outside tempDir and is
        // skipped. Adding the separator stops a sibling directory whose name starts with the same
        // text from passing.
        if (!destFile.canonicalPath.startsWith(baseDir.path + File.separator)) {
            completed.incrementAndGet()
            Log.e("MediaSync", "Invalid video id for $name — skipping")
            return
        }
        currentName.set(name)
        Log.i("MediaSync", "[start] $name (${expectedSize / 1024}KB)")

        val ok = manager.downloadFile(url, destFile, 3, bytesDownloaded)
        if (ok && destFile.exists() && destFile.length() > 0) {
            if (expectedSize > 0 && destFile.length() != expectedSize) {
                // A size mismatch is only logged; the non-empty file is accepted.
                Log.w("MediaSync", "Size mismatch for $name: expected=$expectedSize actual=${destFile.length()} (accepting)")
            }
            val done = completed.incrementAndGet()
            Log.i("MediaSync", "Downloaded OK: $name ($done/$total)")
        } else {
            completed.incrementAndGet()
            Log.e("MediaSync", "Download FAILED: $name — skipping")
            // A partial or empty file is deleted, so a failed download is not left in the temp
            // dir.
            if (destFile.exists()) destFile.delete()
        }
    } finally {
        semaphore.release()
    }
}
