package com.zalsalia.player

import kotlinx.coroutines.CoroutineScope

/** Heartbeat step that sends the activity back to pairing. */
internal class ResetToPairingTask(
    private val activity: MainActivity
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        activity.resetToPairing()
    }
}
