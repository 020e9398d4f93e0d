/*
 * Applies a finished sync on the activity: the orientation goes to the screen, then into storage,
 * and the local list starts playing. A null playerManager skips playback. The returned Int is
 * Log.i's result.
 */
package com.zalsalia.player

import android.util.Log

import com.zalsalia.player.sync.MediaSyncManager

import kotlinx.coroutines.CoroutineScope

/** Sync completed with local files – applies the orientation and switches to local playback. */
internal class ApplySyncResultTask(
    private val activity: MainActivity,
    private val result: MediaSyncManager.SyncResult
) : suspend (CoroutineScope) -> Int {

    override suspend fun invoke(scope: CoroutineScope): Int {
        activity.applyOrientation(result.orientation)
        activity.storageManager.orientation = result.orientation
        activity.playerManager?.play(result.localVideos)
        return Log.i("MainActivity", "Sync done, switched to LOCAL: ${result.message}")
    }
}
