/*
 * Polls the shared counters about every 500 ms until its coroutine is cancelled. Each tick it
 * turns the change in bytes since the last tick into a bytes-per-second speed and passes progress
 * to onProgress, if one is set.
 */
package com.zalsalia.player.sync

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Samples the shared byte counters every 500ms and reports download speed + progress via onProgress. */
internal suspend fun MediaSyncManager.trackDownloadSpeed(
    sessionStart: Long,
    bytesDownloaded: AtomicLong,
    completed: AtomicInteger,
    total: Int,
    manager: MediaSyncManager,
    currentName: AtomicReference<String>
) {
    var lastBytes = 0L
    // The first interval is measured from sessionStart, so it includes any time spent before the
    // first tick.
    var lastTime = sessionStart
    while (currentCoroutineContext().isActive) {
        delay(500)
        val now = System.currentTimeMillis()
        val bytes = bytesDownloaded.get()
        // Clamping to at least 1 ms avoids dividing by zero if the clock has not moved or has gone
        // backwards.
        val elapsed = (now - lastTime).coerceAtLeast(1)
        // For example, 2,000,000 new bytes in 500 ms gives 2,000,000 * 1000 / 500 = 4,000,000
        // bytes/sec.
        val speed = (bytes - lastBytes) * 1000 / elapsed  // bytes/sec
        lastBytes = bytes
        lastTime = now
        val done = completed.get()
        // Integer division rounds down, so 2 of 3 done gives 66. An empty batch reports 0 instead
        // of dividing by zero.
        val percent = if (total > 0) (done * 100 / total) else 0
        manager.onProgress?.invoke(done, total, percent, currentName.get(), speed)
    }
}
