package com.zalsalia.player

import kotlinx.coroutines.CoroutineScope

/** Stops the player, if there is one. */
internal class StopPlayerTask(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit? {

    override suspend fun invoke(scope: CoroutineScope): Unit? {
        return activity.playerManager?.stop()
    }
}
