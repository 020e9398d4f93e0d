/*
 * Downloads a batch of videos concurrently and returns only when every download has finished. A
 * speed-tracking coroutine runs in the same coroutineScope and shares the byte, completion and
 * name counters with all download tasks.
 */
package com.zalsalia.player.sync

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject

/** Downloads a batch of videos concurrently (semaphore of 3), tracking speed/progress until complete. */
internal suspend fun MediaSyncManager.syncVideos(
    toDownload: List<JSONObject>,
    sessionStart: Long,
    bytesDownloaded: AtomicLong,
    completed: AtomicInteger,
    total: Int,
    manager: MediaSyncManager,
    currentName: AtomicReference<String>,
    baseUrl: String
) = coroutineScope {
    // Speed tracker coroutine
    val speedJob = launch {
        trackDownloadSpeed(sessionStart, bytesDownloaded, completed, total, manager, currentName)
    }

    // Download with concurrency limit of 3
    val semaphore = Semaphore(3)
    // Every task is started at once on Dispatchers.IO. The semaphore, not the number of
    // coroutines, keeps at most three downloads active.
    val jobs = toDownload.mapIndexed { idx, video ->
        async(Dispatchers.IO) {
            downloadVideo(semaphore, video, baseUrl, manager, idx, currentName, bytesDownloaded, completed, total)
        }
    }
    // If one task throws, awaitAll fails and coroutineScope cancels the other tasks and the
    // tracker.
    jobs.awaitAll()
    // The tracker loops while it is active, so without this cancel coroutineScope would wait for
    // it forever.
    speedJob.cancel()
}
