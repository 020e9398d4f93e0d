package com.zalsalia.player

import kotlinx.coroutines.CoroutineScope

/** Hides the download progress after a sync. */
internal class HideDownloadProgressTask(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.showDownloadProgress(false)
    }
}
